/*
 * Sets up the dependency graph the app resolves everything from. It holds one Supabase client with
 * the auth and database plugins, one settings store, one snackbar manager and one nullable profile
 * flow. It also binds each repository and use-case interface to its implementation, which Koin
 * builds with `get()` from this same module. Each `single` is created on first request and then
 * kept for the life of the Koin container. Each `viewModelOf` entry builds a view model through
 * its constructor, filling every parameter from these bindings.
 */
package xyz.velvito

import com.russhwolf.settings.Settings
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module
import unnamed.Profile
import xyz.velvito.domain.GetNextQuestionUseCase
import xyz.velvito.domain.GetNextQuestionUseCaseImpl
import xyz.velvito.domain.SubmitAnswerUseCase
import xyz.velvito.domain.SubmitAnswerUseCaseImpl
import xyz.velvito.repository.AdminRepository
import xyz.velvito.repository.AdminRepositoryImpl
import xyz.velvito.repository.PracticeRepository
import xyz.velvito.repository.PracticeRepositoryImpl
import xyz.velvito.ui.SnackbarManager
import xyz.velvito.viewmodel.AboutUserViewModel
import xyz.velvito.viewmodel.AdminViewModel
import xyz.velvito.viewmodel.AuthViewModel
import xyz.velvito.viewmodel.CompleteProfileViewModel
import xyz.velvito.viewmodel.DashboardViewModel
import xyz.velvito.viewmodel.HomeViewModel
import xyz.velvito.viewmodel.PracticeViewModel
import xyz.velvito.viewmodel.ProfileViewModel
import xyz.velvito.viewmodel.SignInViewModel
import xyz.velvito.viewmodel.SignUpViewModel
import xyz.velvito.viewmodel.TeacherViewModel

/**
 * The backend the client talks to; both are settings (system properties), so a run can point the
 * app at its own server.
 */
val supabaseUrl: String get() = System.getProperty("velvito.supabase.url", "http://127.0.0.1:54321")
/**
 * Like the URL, this is read only when the client `single` is first resolved. Changing the
 * property after that has no effect on the client already built.
 */
val supabaseKey: String get() = System.getProperty("velvito.supabase.key", "velvito-anon-key")

/**
 * Every `single` here means one shared instance per Koin container, so all screens see the same
 * client, snackbar manager and profile flow.
 */
val appModule = module {
    // The client is built lazily, on first resolution, from the URL and key read at that moment.
    single {
        createSupabaseClient(supabaseUrl, supabaseKey) {
            install(Auth)
            install(Postgrest)
        }
    }
    single { Settings() }
    // One manager for the whole app, so a message sent from any view model reaches the same
    // snackbar host.
    single { SnackbarManager() }
    // One profile flow shared by every view model that reads or writes the signed-in profile.
    single { MutableStateFlow<Profile?>(null) }
    // `get()` resolves the constructor argument by its type from the bindings above.
    single<PracticeRepository> { PracticeRepositoryImpl(get()) }
    single<AdminRepository> { AdminRepositoryImpl(get()) }
    single<GetNextQuestionUseCase> { GetNextQuestionUseCaseImpl(get()) }
    single<SubmitAnswerUseCase> { SubmitAnswerUseCaseImpl(get()) }
    // Each `viewModelOf` resolves every constructor parameter with `get()`, so each parameter type
    // needs a binding in this module.
    viewModelOf(::AuthViewModel)
    viewModelOf(::SignInViewModel)
    viewModelOf(::SignUpViewModel)
    viewModelOf(::CompleteProfileViewModel)
    viewModelOf(::DashboardViewModel)
    viewModelOf(::HomeViewModel)
    viewModelOf(::PracticeViewModel)
    viewModelOf(::ProfileViewModel)
    viewModelOf(::TeacherViewModel)
    viewModelOf(::AdminViewModel)
    viewModelOf(::AboutUserViewModel)
}
