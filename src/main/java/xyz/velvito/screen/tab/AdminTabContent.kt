/*
 * Builds the administrator tab. The top-level composable gets the view model from Koin, collects
 * its UI state, and keeps dialog flags and current selections as remembered MutableState objects.
 * It passes those same state objects down to AdminTabContentLambda and to the users, subjects and
 * courses sections. A click in a list writes into one of them, and the top-level composable then
 * shows the matching dialog on its next recomposition. Each dialog's confirm callback calls one
 * view model method and then resets its own state, which closes the dialog.
 */
package xyz.velvito.screen.tab

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.NoAccounts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.diamondedge.logging.logging
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.Padding
import xyz.velvito.dialog.AboutUserDialog
import xyz.velvito.dialog.AddSubjectToCourseDialog
import xyz.velvito.dialog.AddTeacherToSubjectDialog
import xyz.velvito.dialog.CreateCourseDialog
import xyz.velvito.dialog.CreateSubjectDialog
import xyz.velvito.formatLastSignIn
import xyz.velvito.model.AdminUiState
import xyz.velvito.model.Course
import xyz.velvito.model.Role
import xyz.velvito.model.Subject
import xyz.velvito.model.UserAccountDisplayInfo
import xyz.velvito.viewmodel.AdminViewModel

/**
 * Hosts the admin tab and owns all dialog state. The scaffold body is produced by
 * AdminTabContentLambda, which returns a function of the scaffold's inner padding. The dialogs are
 * composed after the scaffold, each guarded by its own flag or selection.
 */
@Composable
fun AdminTabContent() {

    // Wrapped in remember so the same logger is reused across recompositions instead of being
    // looked up again each time.
    val log = remember { logging("AdminTabUI") }

    // Resolved through Koin's Compose integration, so repeated recompositions get the same
    // AdminViewModel instance rather than a new one.
    val model: AdminViewModel = koinViewModel()

    // Every new state emitted by the view model recomposes this function, and through it the
    // sections and any open dialog that read uiState.
    val uiState by model.uiState.collectAsState()

    // The MutableState objects themselves are passed down, not their values, so child sections can
    // open dialogs by setting them to true.
    val showCreateCourseDialog = remember { mutableStateOf(false) }
    val showCreateSubjectDialog = remember { mutableStateOf(false) }
    val showAboutUserDialog = remember { mutableStateOf(false) }

    // State variables to hold data for dialogs
    val selectedUserDisplayInfo = remember { mutableStateOf<UserAccountDisplayInfo?>(null) }
    // Unlike the Boolean flags, these selections double as open flags. A non-null value shows the
    // matching dialog and null hides it.
    val selectedSubjectForTeacherAddition = remember { mutableStateOf<Subject?>(null) }
    val selectedCourseForSubjectAddition = remember { mutableStateOf<Course?>(null) }

// --- Main Composable Content ---
    Scaffold { innerPadding ->
        AdminTabContentLambda(
            createCourseDialogOpen = showCreateCourseDialog,
            selectedCourseForSubjectAddition = selectedCourseForSubjectAddition,
            model = model,
            createSubjectDialogOpen = showCreateSubjectDialog,
            selectedSubjectForTeacherAddition = selectedSubjectForTeacherAddition,
            selectedUserForDialog = selectedUserDisplayInfo,
            aboutUserDialogOpen = showAboutUserDialog,
            uiState = rememberUpdatedState(uiState)
        )(innerPadding)
    }

    // The dialog closes as soon as createCourse is called. It does not wait for the view model to
    // finish or report failure.
    if (showCreateCourseDialog.value) {
        CreateCourseDialog(
            onDismissRequest = { showCreateCourseDialog.value = false },
            onCourseCreate = { name, description, tier, logo, banner ->
                model.createCourse(name, description, tier, logo, banner)
                showCreateCourseDialog.value = false
            }
        )
    }

    // Same pattern as the course dialog. It calls createSubject with the entered name and
    // description, then clears the flag.
    if (showCreateSubjectDialog.value) {
        CreateSubjectDialog(
            onDismissRequest = { showCreateSubjectDialog.value = false },
            onSubjectCreate = { name, description ->
                model.createSubject(name, description)
                showCreateSubjectDialog.value = false
            }
        )
    }

    // Needs both the flag and a non-null selected user. If the flag is true while the selection is
    // null, nothing is drawn, but the flag stays true.
    if (showAboutUserDialog.value) {
        selectedUserDisplayInfo.value?.let { userDisplayInfo ->
            AboutUserDialog(
                userAccountInfo = userDisplayInfo,
                allCourses = uiState.courses,
                onDismiss = { showAboutUserDialog.value = false },
                onUserSuccessfullyUpdated = {
                    // Reload the user list to reflect the changes
                    model.fetchUsersPage(uiState.currentUserPage)
                    log.i { "Admin user list refreshed after successful user profile update." }
                }
            )
        }
    }

    // Show the teacher addition dialog
    selectedSubjectForTeacherAddition.value?.let { subject ->
        AddTeacherToSubjectDialog(
            subject = subject,
            subjectTeachers = uiState.subjectTeachers, // Use the currently loaded assigned teachers from UiState
            allTeachers = uiState.allTeachers,             // Use the all teachers list from UiState
            onDismiss = { selectedSubjectForTeacherAddition.value = null },
            onTeacherSelected = { teacher ->
                model.addTeacherToSubject(subject.id, teacher.user_id)
                selectedSubjectForTeacherAddition.value = null // Close dialog after action
            }
        )
    }

    // Show the subject addition dialog
    selectedCourseForSubjectAddition.value?.let { course ->
         AddSubjectToCourseDialog(
            course = course,
            courseSubjects = uiState.courseSubjects,
            allSubjects = uiState.allSubjects,
            onDismiss = { selectedCourseForSubjectAddition.value = null },
            onSubjectSelected = { subject -> model.addSubjectToCourse(course.id, subject.id); selectedCourseForSubjectAddition.value = null }
        )
    }
}


/**
 * Renders a search field, the rows of the currently loaded user page, and Prev/Next paging
 * controls. Searching only filters the page already in uiState; paging goes through the
 * onPreviousPage and onNextPage callbacks. Clicking a row writes into the shared selection and
 * flag states owned by AdminTabContent.
 */
@Composable
internal fun UsersSection(
    uiState: AdminUiState,
    selectedUserDisplayInfo: MutableState<UserAccountDisplayInfo?>,
    showAboutUserDialog: MutableState<Boolean>,
    onDeleteUser: (String) -> Unit,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit
) {

    val log = logging("AdminTab UsersSection")

    // Search Field: filters the loaded page by profile name or email
    var searchQuery by remember { mutableStateOf("") }
    // The field carries weight 1f, so it fills the row's width.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextField(
            value = searchQuery,
            onValueChange = { searchQuery = it},
            label = { Text("Search users...") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = "Search") },
            modifier = Modifier.weight(1f) // Take up remaining space
        )
    }
    Spacer(modifier = Modifier.height(Padding.small))
    // --- User List ---
    if (uiState.isLoadingUsers && uiState.usersDisplayInfo.isEmpty()) {
        // Show initial loading indicator
        Box(modifier = Modifier.fillMaxWidth().padding(Padding.medium), contentAlignment = Alignment.Center) {
            // Shown only while loading with no rows yet. When a later page is loading, the
            // previous rows stay visible instead of the spinner.
            CircularProgressIndicator()
        }
    } else {
        // A blank query keeps every row. Otherwise a row is kept when its profile name or its
        // email contains the query, ignoring case. The `== true` comparison turns a missing
        // profile, name or email into a non-match. For example, the query "ann" keeps a user named
        // "Joanna" but drops a profileless user whose email is "bob@mail".
        uiState.usersDisplayInfo.filter {
            searchQuery.isBlank() || it.profile?.name?.contains(searchQuery, ignoreCase = true) == true ||
                it.authUser.email?.contains(searchQuery, ignoreCase = true) == true
        }.forEach { userDisplayInfo ->
            val authUser = userDisplayInfo.authUser
            val userProfile = userDisplayInfo.profile

            // Only allow clicking if there's a profile
            val isClickable = userProfile != null

            // Rows without a profile are not clickable. They offer the Delete button instead.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Apply clickable only if there's a profile
                    .clickable(enabled = isClickable) {
                        if (isClickable) {
                            // AdminTabContent shows the user dialog only when both the selection
                            // and the flag are set, so both are written here.
                            selectedUserDisplayInfo.value = userDisplayInfo
                            showAboutUserDialog.value = true // Show the edit dialog
                            log.i { "Clicked user: ${userProfile?.name ?: authUser.email}" }
                        }
                    }
                    .padding(Padding.small),
                horizontalArrangement = Arrangement.Start, // Align elements to the start
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Show user icon based on the role of the found profile, or default if no profile
                val roleIcon = when (userProfile?.role) {
                    // The when has no else branch, so adding a new Role constant will not compile
                    // until it gets an icon here. EXSTUDENT reuses the student icon.
                    Role.STUDENT -> Icons.Filled.Person
                    Role.TEACHER -> Icons.Filled.School
                    Role.ADMIN -> Icons.Filled.Settings
                    Role.EXSTUDENT -> Icons.Filled.Person
                    null -> Icons.Filled.NoAccounts // Icon for no profile
                }
                // Uses the enum constant's name, such as "TEACHER", in the icon's content
                // description.
                val roleName = userProfile?.role?.name ?: "No Profile"

                Icon(imageVector = roleIcon, contentDescription = "User Role: $roleName", modifier = Modifier.padding(end = Padding.medium)) // Add padding after icon

                // Display Name and Email
                Column(
                    modifier = Modifier.weight(1f), // Allow text column to take available space
                    verticalArrangement = Arrangement.Top, // Align text to the top
                    horizontalAlignment = Alignment.Start // Align text to the start
                ) {
                    Text(
                        text = userProfile?.name ?: "No Profile Name", // Use profile name if available
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                    // Display Email below the name
                    Text(
                        text = authUser.email ?: "No Email", // Display email
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, // Use a slightly less prominent color
                    )
                }

                // A null last sign-in time is shown as "Never". Otherwise the value goes through
                // formatLastSignIn.
                val lastSignIn = authUser.lastSignInAt?.let {
                    formatLastSignIn(it)
                } ?: "Never"
                Text(
                    text = lastSignIn,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = Padding.small) // Add some horizontal padding
                )

                // Deleting is offered only for accounts that have no profile. The click passes the
                // auth user id straight to onDeleteUser with no confirmation step.
                if (userProfile == null) {
                    IconButton(
                        onClick = {
                            // Call the delete function using the authUser.id
                            onDeleteUser(authUser.id)
                        },
                        modifier = Modifier.size(36.dp),
                    ) {
                        Text("Delete", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // Add a divider between users
            HorizontalDivider()
        }
    }
    // --- Pagination Controls ---
    Row(
        Modifier.fillMaxWidth().padding(top = Padding.small)
        , horizontalArrangement = Arrangement.SpaceBetween
        , verticalAlignment = Alignment.CenterVertically
    ) {

        // Prev is disabled on the first page, index 0, and while any page is loading, so two page
        // requests cannot be started from here at once.
        val canGoBack = uiState.currentUserPage > 0 && !uiState.isLoadingUsers
        IconButton(
            onClick = { onPreviousPage() },
            enabled = canGoBack,
        ) {
            Text("Prev")
        }
        // The page index in state is zero-based, so index 2 is labelled "Page 3".
        Text("Page ${uiState.currentUserPage + 1}")
        // Whether a next page exists comes from the view model's canLoadMoreUsers flag, not from
        // the number of rows shown.
        val canGoForward = uiState.canLoadMoreUsers && !uiState.isLoadingUsers
        IconButton(
            onClick = { onNextPage() },
            enabled = canGoForward,
        ) {
            Text("Next")
        }
    }
}

/**
 * Lists every subject from uiState.allSubjects as a card that expands to show its teachers. The
 * header chip sets the flag that makes AdminTabContent show CreateSubjectDialog.
 */
@Composable
internal fun SubjectsSection(
    showCreateSubjectDialog: MutableState<Boolean>,
    uiState: AdminUiState,
    selectedSubjectForTeacherAddition: MutableState<Subject?>,
    onSubjectDelete: (String) -> Unit,
    onTeacherRemove: (String, String) -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
        , horizontalArrangement = Arrangement.SpaceBetween
        , verticalAlignment = Alignment.CenterVertically,
    ){
        Text("Subjects", modifier = Modifier.padding(start = Padding.medium))
        Spacer(modifier = Modifier.width(Padding.small))
        AssistChip(
            leadingIcon = {
                Icon(Icons.Filled.Add, contentDescription = null)
            },
            onClick = { showCreateSubjectDialog.value = true },
            label = { Text("New Subject") },
            modifier = Modifier.padding(end = Padding.small)
        )
    }
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The expansion state is remembered per call position and keyed by the subject id. If a
        // different subject ends up at this position, for example after a subject above it is
        // deleted, its card starts collapsed.
        uiState.allSubjects.forEach { s ->
            val showSubjectDetails = remember(s.id) { mutableStateOf(false) }
            Card(
                Modifier.fillMaxWidth().padding(bottom = Padding.small)
            ) {
                Row(
                    Modifier
                        .clickable{ showSubjectDetails.value = !showSubjectDetails.value }
                        .fillMaxWidth().padding(Padding.small)
                        .padding(start = Padding.small),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = s.name,
                        modifier = Modifier.weight(1f)
                    )
                    // Calls onSubjectDelete with the subject id immediately, with no confirmation.
                    IconButton(
                        onClick = { onSubjectDelete(s.id) }
                    ) {
                        Text("Delete", style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The teachers section is composed only while the card is expanded. It receives
                // the shared selection state that makes AdminTabContent show
                // AddTeacherToSubjectDialog.
                AnimatedVisibility(
                    visible = showSubjectDetails.value
                ) {
                    SubjectTeachersSection(
                        selectedSubjectForTeacherAddition = selectedSubjectForTeacherAddition,
                        subject = s,
                        uiState = uiState,
                        onTeacherRemove = onTeacherRemove
                    )
                }
            }
        }
    }
}

/**
 * Mirrors SubjectsSection for courses. Each course card toggles its own expansion, and the header
 * chip sets the flag that makes AdminTabContent show CreateCourseDialog.
 */
@Composable
internal fun CoursesSection(
    showCreateCourseDialog: MutableState<Boolean>,
    uiState: AdminUiState,
    selectedCourseForSubjectAddition: MutableState<Course?>,
    onCourseDelete: (String) -> Unit,
    onSubjectRemove: (String, String) -> Unit
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Courses",
            modifier = Modifier.padding(start = Padding.medium)
        )
        Spacer(modifier = Modifier.width(Padding.small))
        AssistChip(
            leadingIcon = {
                Icon(Icons.Filled.Add, contentDescription = null)
            },
            onClick = { showCreateCourseDialog.value = true },
            label = { Text("New Course") },
            modifier = Modifier.padding(end = Padding.small)
        )
    }
    // Cards are emitted directly into the caller's layout, with no wrapping Column as in
    // SubjectsSection. The expansion state follows the same position-and-id rule as the subject
    // cards.
    uiState.courses.forEach { c ->
        val showSubjectInCourse = remember(c.id) { mutableStateOf(false) }
        Card(
            Modifier.padding(bottom = Padding.small).fillMaxWidth()
        ) {
            Row(
                Modifier
                    .clickable{
                        showSubjectInCourse.value = !showSubjectInCourse.value
                    }
                    .fillMaxWidth()
                    .padding(Padding.small)
                    .padding(start = Padding.small),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the course name, a middle dot, then the tier's enum constant name.
                Text(
                    text = c.courseName + " · " + c.tier.name,
                    modifier = Modifier.weight(1f)
                )
                // Passes only the course id to onCourseDelete, immediately and with no
                // confirmation.
                IconButton(
                    onClick = { onCourseDelete(c.id) }
                ) {
                    Text("Delete", style = MaterialTheme.typography.labelSmall)
                }
            }
            AnimatedVisibility(
                visible = showSubjectInCourse.value
            ) {
                // Composed only while expanded. It gets the shared selection state that makes
                // AdminTabContent show AddSubjectToCourseDialog for this course.
                CourseDetailsContent(
                    course = c,
                    selectedCourseForSubjectAddition = selectedCourseForSubjectAddition,
                    uiState = uiState,
                    onSubjectRemove = onSubjectRemove
                )
            }
        }
    }
}
