/*
 * Drives the admin tab end to end under Robolectric. Each UI test launches MainActivity, signs in
 * as the seeded admin, acts through the compose semantics tree, and then reads the backend's
 * tables directly to check what was written or deleted. The last two tests skip the UI. They build
 * AdminViewModel or AboutUserViewModel on an AdminRepository that delegates to AdminRepositoryImpl
 * and overrides one or two calls to record the pages requested or the payloads sent. BackendRule
 * runs before the compose rule, so the server URL property is set before any activity or client
 * reads it.
 */
package xyz.velvito

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Profile
import xyz.velvito.model.Enrollment
import xyz.velvito.model.Role
import xyz.velvito.model.SupabaseUser
import xyz.velvito.model.UserAccountDisplayInfo
import xyz.velvito.repository.AdminRepository
import xyz.velvito.repository.AdminRepositoryImpl
import xyz.velvito.repository.ProfileUpdatePayload
import xyz.velvito.ui.SnackbarManager
import xyz.velvito.viewmodel.AboutUserViewModel
import xyz.velvito.viewmodel.AdminViewModel

/**
 * The admin tab, from MainActivity signed in as the seeded admin: courses, subjects and users, with the
 * effects checked in the stand-in's tables; then the paging and save rules the tab rests on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminTabTest {
    /**
     * Order 0 makes this the outer rule. Its before() starts the backend and sets
     * velvito.supabase.url ahead of every launch, and its after() stops Koin and the backend only
     * once the compose rule has finished.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * An empty rule launches nothing itself. Each test starts MainActivity with ActivityScenario,
     * and the rule queries whatever compose content that activity shows.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun createsACourseAndASubjectAndLinksThem() {
        // Seeds a course and enrols ADMIN_ID in it straight through the tables, so the Chemistry
        // card should report exactly one student.
        val chemistry = backend.backend.insert("courses", row("course_name" to "Chemistry", "tier" to "ultimate"))
        backend.backend.insert("enrollments", row("user_id" to ADMIN_ID, "course_id" to text(chemistry, "id")))
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdminTab()
            // The card's label joins the name and the tier, as in "Chemistry · Ultimate". Clicking
            // it reveals the student count, which comes from the single enrollment row seeded
            // above.
            rule.onNodeWithText("Chemistry · Ultimate").performClick()
            rule.waitForText("Students: 1")
            rule.onNodeWithText("Chemistry · Ultimate").performClick()
            rule.onNodeWithText("New Course").performClick()
            field("Name").performTextInput("Algebra I")
            field("Description").performTextInput("First steps")
            // Picks Essential and then Advanced. The later choice is the one stored, as the tier
            // value "advanced" checked below shows.
            rule.onNodeWithText("Essential").performClick()
            rule.onNodeWithText("Advanced").performClick()
            field("Icon URL").performTextInput("icon.png")
            field("Cover image URL").performTextInput("cover.png")
            rule.onNodeWithText("Create").performClick()
            rule.onNodeWithText("New Subject").performClick()
            field("Name").performTextInput("Physics")
            rule.onNodeWithText("Create").performClick()
            // Waits until a clickable node with the text Physics exists, which is how the newly
            // created subject shows up in the list.
            until { rule.onAllNodes(hasText("Physics") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }

            rule.onNodeWithText("Algebra I · Advanced").performClick()
            // Expanding the new course shows its description. Its count is "Students: 0" because
            // nothing enrols in it.
            rule.waitForText("First steps")
            rule.onNodeWithText("Students: 0").assertExists()
            rule.onNodeWithText("Add Subject").performClick()
            // Restricts the match to the picker dialog, because the subject list behind the dialog
            // also shows "Physics".
            inDialog("Physics").performClick()
            // Waits for an exact count of two: the subject list entry plus the subject now linked
            // under the course, once the dialog is gone.
            until { rule.onAllNodesWithText("Physics").fetchSemanticsNodes().size == 2 }
            // single() fails the test if the name matches no row or more than one.
            val course = backend.backend.rows("courses").single { text(it, "course_name") == "Algebra I" }
            val physics = backend.backend.rows("subjects").single { text(it, "name") == "Physics" }
            // The tier is stored in lowercase ("advanced") although the card shows "Advanced". The
            // other three columns hold the form's Description, Icon URL and Cover image URL
            // entries.
            assertEquals(listOf("advanced", "First steps", "icon.png", "cover.png"),
                listOf("tier", "description", "icon", "cover_image").map { text(course, it) })
            // Exactly one link row must exist, pairing the new course's id with the new subject's
            // id.
            assertEquals(listOf(text(course, "id") to text(physics, "id")),
                backend.backend.rows("course_subjects").map { text(it, "course_id") to text(it, "subject_id") })

            // The linked subject under the course carries the "Remove teacher" content
            // description. The wait runs on the course_subjects table rather than on the screen,
            // so it proves the link row was deleted.
            rule.onNodeWithContentDescription("Remove teacher").performClick()
            until { backend.backend.rows("course_subjects").isEmpty() }
            // hasParent ties the Delete button to the Algebra card, so Chemistry's Delete is not
            // the one clicked.
            rule.onNode(hasText("Delete") and hasParent(hasText("Algebra I · Advanced"))).performClick()
            until { rule.onAllNodesWithText("Algebra I · Advanced").fetchSemanticsNodes().isEmpty() }
        }
        // Checked after the activity has closed: only the seeded course is left, so Delete removed
        // the row from the table.
        assertEquals(listOf("Chemistry"), backend.backend.rows("courses").map { text(it, "course_name") })
    }

    @Test
    fun addsAndRemovesATeacherAndDeletesASubject() {
        // The returned id is the new auth user's id. It is compared below with
        // subject_teachers.teacher_id.
        val tinaId = addTeacher("Tina")
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdminTab()
            // Mathematics and Biology come from the backend's seed data, and MATHEMATICS holds the
            // Mathematics subject's id. Scrolling is needed because the subject list can extend
            // past the window.
            rule.onNodeWithText("Mathematics").performScrollTo().performClick()
            rule.onNodeWithText("Add Teacher").performScrollTo().performClick()
            inDialog("Tina").performClick()
            // The remove icon appears only once a teacher is attached to the subject, so its
            // presence marks the end of the add.
            until { rule.onAllNodesWithContentDescription("Remove teacher").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(listOf(MATHEMATICS to tinaId),
                backend.backend.rows("subject_teachers").map { text(it, "subject_id") to text(it, "teacher_id") })
            rule.onNodeWithContentDescription("Remove teacher").performScrollTo().performClick()
            until { backend.backend.rows("subject_teachers").isEmpty() }

            // Deletes the other seeded subject, Biology, through the Delete button inside its own
            // row.
            rule.onNode(hasText("Delete") and hasParent(hasText("Biology"))).performScrollTo().performClick()
            until { rule.onAllNodesWithText("Biology").fetchSemanticsNodes().isEmpty() }
        }
        // Only Mathematics remains, so the teacher removal above deleted the link row and left the
        // subject itself in place.
        assertEquals(listOf("Mathematics"), backend.backend.rows("subjects").map { text(it, "name") })
    }

    @Test
    fun pagesAndSearchesTheUsersAndDeletesOneWithoutAProfile() {
        (1..5).forEach { backend.backend.addUser("user$it@velvito.test", "password-$it") }
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdminTab()
            // user4 is on the first page, while user5 is reached only after Next further down.
            rule.waitForText("user4@velvito.test")
            // The query is uppercase, yet user3 still matches, so the search ignores case.
            field("Search users...").performScrollTo().performTextInput("USER3")
            until { rule.onAllNodesWithText("user4@velvito.test").fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("user3@velvito.test").assertExists()
            field("Search users...").performTextClearance()
            rule.waitForText("user4@velvito.test")
            // On the first page Prev is disabled and Next is enabled.
            rule.onNodeWithText("Prev").assertIsNotEnabled()
            rule.onNodeWithText("Next").performScrollTo().assertIsEnabled().performClick()
            // The label counts from 1, so "Page 2" is the view model's page index 1 (compare
            // currentUserPage in the paging test below).
            rule.waitForText("Page 2")
            rule.onNodeWithText("user5@velvito.test").performScrollTo()
            // Next is disabled on this last, shorter page.
            rule.onNodeWithText("Next").assertIsNotEnabled()
            // user5 was created by addUser alone, so this deletes a user that has no profile row.
            rule.onNode(hasText("Delete") and hasParent(hasText("user5@velvito.test"))).performClick()
            until { rule.onAllNodesWithText("user5@velvito.test").fetchSemanticsNodes().isEmpty() }
            // This passes as soon as the message is absent, so it does not prove the message
            // appeared. It only holds the Prev click back while the message is on screen.
            until { rule.onAllNodesWithText("User deleted successfully.").fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Prev").performScrollTo().performClick()
            rule.waitForText("Page 1")
            rule.waitForText("user4@velvito.test")
        }
    }

    @Test
    fun editsAUserInAboutUserDialogAndEnrolsThemInACourse() {
        val tinaId = addTeacher("Tina")
        val physics = backend.backend.insert("courses", row("course_name" to "Physics 101", "tier" to "essential"))
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdminTab()
            rule.waitForText("tina@velvito.test")
            // Clicking the name opens the about-user dialog, recognised by its Enroll button.
            rule.onNodeWithText("Tina").performScrollTo().performClick()
            rule.waitForText("Enroll")
            // Edit opens a name editor. The new name applies on OK, before the avatar and role are
            // changed.
            rule.onNodeWithText("Edit").performClick()
            field("Name").performTextClearance()
            field("Name").performTextInput("Tina T.")
            rule.onNodeWithText("OK").performClick()
            field("Avatar URL").performTextInput("https://img.test/tina.png")
            // Clicks the current role and then STUDENT, which is stored as "student" in the
            // profile row below.
            rule.onNodeWithText("TEACHER").performClick()
            rule.onNodeWithText("STUDENT").performClick()

            // The picker titled "Enroll in Course" closes after a course is chosen, and the course
            // then appears in the dialog.
            rule.onNodeWithText("Enroll").performClick()
            rule.waitForText("Enroll in Course")
            rule.onNodeWithText("Physics 101").performClick()
            until { rule.onAllNodesWithText("Enroll in Course").fetchSemanticsNodes().isEmpty() }
            rule.waitForText("Physics 101")
            // Save closes the dialog, which the wait detects as the Enroll text vanishing. The
            // list then shows the edited name.
            rule.onNodeWithText("Save").performClick()
            until { rule.onAllNodesWithText("Enroll").fetchSemanticsNodes().isEmpty() }
            rule.waitForText("Tina T.")
        }
        // All three changed columns and the new enrollment are checked in the tables after the
        // activity has closed.
        val profile = backend.backend.rows("profiles").single { text(it, "user_id") == tinaId }
        assertEquals(listOf("Tina T.", "https://img.test/tina.png", "student"),
            listOf("name", "avatar_url", "role").map { text(profile, it) })
        assertEquals(listOf(tinaId to text(physics, "id")),
            backend.backend.rows("enrollments").map { text(it, "user_id") to text(it, "course_id") })
    }

    @Test
    fun usersPagesStopAtTheFirstAndAtAShortPage() {
        val pages = mutableListOf<Int>()
        // Delegates every AdminRepository member to a real AdminRepositoryImpl and overrides only
        // the user fetch. Page 0 returns a full pageSize list, and any other page returns 2 items,
        // which is a short page.
        val repository = object : AdminRepository by standInRepository() {
            override suspend fun getUsersWithProfiles(page: Int, pageSize: Int) =
                Result.success(List(if (page == 0) pageSize else 2) { displayInfo("u$page-$it", null) }).also { pages += page }
        }
        val model = AdminViewModel(client(), SnackbarManager(), repository)
        // Previous from page 0 must not go below it: no negative page ever appears in pages.
        model.loadPreviousUsersPage()
        model.loadNextUsersPage()
        assertEquals(1, model.uiState.value.currentUserPage)
        // Page 1 returned 2 items, fewer than pageSize, so this Next must fetch nothing. The
        // expected list contains no 2.
        model.loadNextUsersPage()
        model.loadPreviousUsersPage()
        assertEquals(listOf(0, 1, 0), pages)
    }

    @Test
    fun saveChangesSendsOnlyTheChangedFieldsAndDismissesWhenNothingChanged() {
        // Records every payload passed to updateUserProfile, in call order.
        val payloads = mutableListOf<ProfileUpdatePayload>()
        val repository = object : AdminRepository by standInRepository() {
            // An empty enrollment list means the saves below carry no enrollment changes.
            override suspend fun getUserEnrollments(userId: String) = Result.success(emptyList<Enrollment>())
            override suspend fun updateUserProfile(userId: String, profileUpdate: ProfileUpdatePayload) =
                Result.success(Unit).also { payloads += profileUpdate }
        }
        val model = AboutUserViewModel(repository, SnackbarManager())
        // The starting profile has name Tina, avatar a.png and role TEACHER.
        model.initializeWithUser(displayInfo("u1", Profile("u1", "Tina", "a.png", Role.TEACHER)), emptyList())

        // Nothing has changed yet, so the save only signals dismissal and sends no payload.
        model.saveChanges()
        assertTrue(model.uiState.value.shouldDismiss)
        assertEquals(emptyList<ProfileUpdatePayload>(), payloads)

        // Clears the dismiss flag, so the final assertTrue reflects the later saves and not this
        // first one.
        model.resetDismissSignal()
        // The first payload holds only the role. Saves compare against the profile given to
        // initializeWithUser, not the last save: switching back to TEACHER matches that original,
        // so the second payload has name and avatar but no role.
        model.onRoleSelected(Role.STUDENT)
        model.saveChanges()
        model.onRoleSelected(Role.TEACHER)
        model.onNameChanged("Tia")
        model.onAvatarUrlChanged("b.png")
        model.saveChanges()
        assertEquals(listOf(ProfileUpdatePayload(role = Role.STUDENT), ProfileUpdatePayload(name = "Tia", avatarUrl = "b.png")), payloads)
        assertTrue(model.uiState.value.shouldDismiss)
    }

    /**
     * hasClickAction selects the Admin tab itself rather than any other node showing "Admin". "New
     * Course" marks the tab's content as loaded.
     */
    private fun openAdminTab() {
        rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        rule.waitForText("Admin")
        rule.onNode(hasText("Admin") and hasClickAction()).performClick()
        rule.waitForText("New Course")
    }

    /**
     * Waits up to 20 seconds. Unlike waitOnScreen, a timeout here does not list the text on
     * screen.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    /**
     * Finds an editable field whose text matches the label, such as "Name" or "Search users...".
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Limits a match to nodes inside a dialog, so list entries behind the dialog with the same
     * text are ignored.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Creates an auth user plus a profile row with role "teacher", and returns the user id.
     */
    private fun addTeacher(name: String): String {
        val id = backend.backend.addUser("${name.lowercase()}@velvito.test", "teacher-pass")
        backend.backend.insert("profiles", row("user_id" to id, "name" to name, "role" to "teacher"))
        return id
    }

    /**
     * A fresh client pointed at the URL that BackendRule published, with Postgrest installed.
     */
    private fun client() = createSupabaseClient(System.getProperty("velvito.supabase.url"), "key") { install(Postgrest) }

    private fun standInRepository(): AdminRepository = AdminRepositoryImpl(client())

    private fun displayInfo(id: String, profile: Profile?) = UserAccountDisplayInfo(SupabaseUser(id, "$id@velvito.test"), profile)

    /**
     * Every column is stored as a JSON string primitive.
     */
    private fun row(vararg columns: Pair<String, String>) = JsonObject(columns.associate { it.first to JsonPrimitive(it.second) })

    /**
     * The !! fails the test with an exception if the column is absent.
     */
    private fun text(row: JsonObject, column: String) = row[column]!!.jsonPrimitive.content

    /**
     * Fixed ids that match rows in the backend's seed data: the admin user and the Mathematics
     * subject.
     */
    private companion object {
        const val ADMIN_ID = "00000000-0000-4000-8000-000000000001"
        const val MATHEMATICS = "10000000-0000-4000-8000-000000000001"
    }
}
