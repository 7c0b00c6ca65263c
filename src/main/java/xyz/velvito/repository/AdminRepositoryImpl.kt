/*
 * Implements admin operations against a Supabase backend. These cover a paginated user list, built
 * from a database RPC and joined with rows from the profiles table, plus profile updates,
 * enrollment listing and creation, and user deletion through another RPC. It also lists, creates
 * and deletes courses and subjects, and manages the course_subjects and subject_teachers link
 * tables. Each method wraps its work in runCatching, so request and decoding errors come back as a
 * failed Result instead of being thrown, and each logs the failure. Inserts ask the server to
 * return the written row with select() and keep the first decoded element, so a successful null
 * means no row came back. The class keeps no state besides the injected client and logger, so
 * methods can be called in any order.
 */
package xyz.velvito.repository

import com.diamondedge.logging.logging

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import unnamed.Profile

import xyz.velvito.model.Course
import xyz.velvito.model.CourseSubject
import xyz.velvito.model.Enrollment
import xyz.velvito.model.NewCourse
import xyz.velvito.model.Subject
import xyz.velvito.model.SubjectTeacher
import xyz.velvito.model.SupabaseUser
import xyz.velvito.model.Teacher
import xyz.velvito.model.UserAccountDisplayInfo

class AdminRepositoryImpl(private val supabaseClient: SupabaseClient) : AdminRepository {

    private val log = logging("AdminRepository")

    /**
     * Takes two round trips: the RPC returns one page of auth users, then a single profiles query
     * fetches all their profiles at once. The two are joined in memory, and the result keeps the
     * RPC's order. How page and pageSize select rows is decided by the RPC itself.
     */
    override suspend fun getUsersWithProfiles(page: Int, pageSize: Int): Result<List<UserAccountDisplayInfo>> {
        return runCatching {
            log.i { "Fetching users page via RPC: $page, size: $pageSize" }
            // Fetch users via RPC
            val paginatedParams = buildJsonObject {
                put("p_page_number", page)
                put("p_page_size_limit", pageSize)
            }
            val authUsers = supabaseClient.postgrest.rpc(
                "get_all_users_paginated",
                paginatedParams
            ).decodeList<SupabaseUser>()
            log.i { "Fetched ${authUsers.size} auth users via RPC." }

            // Returning early skips the profiles query entirely, so no IN filter is ever built
            // from an empty id list.
            if (authUsers.isEmpty()) {
                return@runCatching emptyList<UserAccountDisplayInfo>() // No users on this page, no need to fetch profiles
            }

            // Extract user IDs from the fetched auth users
            val userIds = authUsers.map { it.id }

            // Fetch corresponding profiles using the extracted user IDs
            val profiles = supabaseClient
                .from("profiles")
                .select {
                    filter {
                        // One IN query replaces a query per user; with a page of 20 users this is
                        // one request instead of 20.
                        isIn("user_id", userIds) // Filter profiles by the list of user IDs
                    }
                }
                .decodeList<Profile>()
            log.i { "Fetched ${profiles.size} profiles for the user IDs." }

            // Combine the data into UserAccountDisplayInfo objects
            val profileMap = profiles.associateBy { it.user_id } // Create a map for easier lookup
            val combinedList = authUsers.map { user ->
                UserAccountDisplayInfo(
                    authUser = user,
                    profile = profileMap[user.id] // Find the matching profile, may be null
                )
            }
            log.i { "Combined list size: ${combinedList.size}" }
            combinedList
        }.onFailure {
            log.e(it) { "Error fetching users with profiles via RPC for page $page" }
        }
    }

    /**
     * Sends the payload as the update body for rows whose user_id matches. An update that matches
     * no rows still succeeds, so the Result reports only whether the request itself failed.
     */
    override suspend fun updateUserProfile(userId: String, profileUpdate: ProfileUpdatePayload): Result<Unit> {
        return runCatching {
            log.i { "Updating profile for user $userId with data: $profileUpdate" }
            supabaseClient
                .from("profiles")
                .update(profileUpdate) {
                    filter {
                        eq("user_id", userId) // Filter by the 'user_id' column in the profiles table
                    }
                }
            // Discards the query's return value so the block yields Unit and the function matches
            // Result<Unit>.
            Unit
        }.also {
            // Logs only on failure and returns the Result unchanged, with the same effect as
            // onFailure in the other methods.
            if (it.isFailure) log.e(it.exceptionOrNull()) { "Error updating profile for user $userId" }
        }
    }

    /**
     * Returns one user's enrollments, newest enrolled_at first, with the ordering done by the
     * server.
     */
    override suspend fun getUserEnrollments(userId: String): Result<List<Enrollment>> = runCatching {
        log.i { "Fetching enrollments for user ID: $userId" }
        val enrollments = supabaseClient.from("enrollments")
            .select {
                filter {
                    eq("user_id", userId)
                }
                order(column = "enrolled_at", order = Order.DESCENDING)
            }
            .decodeList<Enrollment>()
        log.i { "Fetched ${enrollments.size} enrollments for user $userId" }
        enrollments
    }.onFailure { log.e(it) { "Error fetching enrollments for user $userId" } }

    /**
     * The map becomes the inserted row's columns, and select() makes the insert return the stored
     * row so its server-filled fields can be decoded. An insert the database rejects throws inside
     * runCatching and becomes a failed Result.
     */
    override suspend fun addEnrollment(userId: String, courseId: String): Result<Enrollment?> {
        return runCatching {
            log.i { "Adding enrollment for user $userId to course $courseId" }
            // Use insert and decode the first list element.
            val insertedEnrollment = supabaseClient.from("enrollments")
                .insert(mapOf("user_id" to userId, "course_id" to courseId)) { select() }
                .decodeList<Enrollment>()
                .firstOrNull()
            // A successful insert that returns no row is logged as a warning and handed back as
            // Result.success(null), not as a failure.
            if (insertedEnrollment != null) {
                log.i { "Successfully enrolled user $userId in course $courseId" }
            } else {
                log.w { "Enrollment for user $userId in course $courseId returned null after insert." }
            }
            insertedEnrollment // Return the created enrollment object
        }.also {
            if (it.isFailure) log.e(it.exceptionOrNull()) { "Error adding enrollment for user $userId to course $courseId" }
        }
    }

    /**
     * Deletion happens entirely on the server through the delete_user_as_admin RPC. Only the
     * target id is sent, and the RPC's response is ignored.
     */
    override suspend fun deleteUserByAdmin(userId: String): Result<Unit> {
        return runCatching {
            log.i { "Attempting to delete user account via RPC: $userId" }
            // Call the RPC function, passing the target user ID
            val params = buildJsonObject {
                put("target_user_id", userId)
            }
            supabaseClient.postgrest.rpc(
                "delete_user_as_admin",
                params
            )
            // Discards the RPC response so the block yields Unit.
            Unit
        }.also {
            if (it.isFailure) log.e(it.exceptionOrNull()) { "Error deleting user account via RPC for user $userId" }
        }
    }

    /**
     * Fetches every course with no filter or paging, then sorts by createdAt newest first in
     * memory, so the whole table is loaded on each call.
     */
    override suspend fun getCourses(): Result<List<Course>> = runCatching {
        log.i { "[Repo] Fetching all courses" }
        supabaseClient.from("courses")
            .select()
            .decodeList<Course>()
            .sortedByDescending { it.createdAt }
    }.onFailure { log.e(it) { "[Repo] Error fetching courses" } }

    /**
     * Inserts the NewCourse as given and returns the created Course. The value is null when the
     * server sends no row back.
     */
    override suspend fun createNewCourse(courseData: NewCourse): Result<Course?> = runCatching {
        log.i { "[Repo] Creating new course: ${courseData.course_name}" }
        supabaseClient.from("courses")
            .insert(courseData) { select() }
            .decodeList<Course>()
            .firstOrNull()
    }.onFailure { log.e(it) { "[Repo] Error creating course" } }

    /**
     * Deleting an id that matches no row is not treated as an error.
     */
    override suspend fun deleteCourseById(courseId: String): Result<Unit> = runCatching {
        log.i { "[Repo] Deleting course: $courseId" }
        supabaseClient.from("courses").delete {
            filter {
                eq("id", courseId) // Delete by 'id'
            }
        }
        Unit
    }.onFailure { log.e(it) { "[Repo] Error deleting course $courseId" } }

    /**
     * Loads all subjects and sorts them by name ascending on the client.
     */
    override suspend fun getSubjects(): Result<List<Subject>> = runCatching {
        log.i { "[Repo] Fetching all subjects" }
        supabaseClient.from("subjects")
            .select()
            .decodeList<Subject>()
            .sortedBy { it.name }
    }.onFailure { log.e(it) { "[Repo] Error fetching subjects" } }

    /**
     * Builds the row from the two strings, so only name and description are sent and any other
     * columns are left to the server.
     */
    override suspend fun createNewSubject(name: String, description: String): Result<Subject?> = runCatching {
        log.i { "[Repo] Creating new subject: $name" }
        supabaseClient.from("subjects")
            .insert(mapOf("name" to name, "description" to description)) { select() } // Supabase allows using a map directly
            .decodeList<Subject>()
            .firstOrNull()
    }.onFailure { log.e(it) { "[Repo] Error creating subject" } }

    /**
     * As with courses, an unknown id still yields success.
     */
    override suspend fun deleteSubjectById(subjectId: String): Result<Unit> = runCatching {
        log.i { "[Repo] Deleting subject: $subjectId" }
        supabaseClient.from("subjects").delete {
            filter {
                eq("id", subjectId) // Delete by 'id'
            }
        }
        Unit
    }.onFailure { log.e(it) { "[Repo] Error deleting subject $subjectId" } }

    /**
     * Returns every course-subject link unfiltered; callers match links to courses and subjects
     * themselves.
     */
    override suspend fun getCourseSubjects(): Result<List<CourseSubject>> = runCatching {
        log.i { "[Repo] Fetching all course-subject links" }
        supabaseClient.from("course_subjects")
            .select()
            .decodeList<CourseSubject>()
    }.onFailure { log.e(it) { "[Repo] Error fetching course-subjects" } }

    /**
     * Creates one link row and returns it. A repeated pair is accepted or rejected by the table,
     * not by this code.
     */
    override suspend fun addSubjectToCourse(courseId: String, subjectId: String): Result<CourseSubject?> = runCatching {
        log.i { "[Repo] Adding subject $subjectId to course $courseId" }
        supabaseClient.from("course_subjects")
            .insert(mapOf("course_id" to courseId, "subject_id" to subjectId)) { select() }
            .decodeList<CourseSubject>()
            .firstOrNull()
    }.onFailure { log.e(it) { "[Repo] Error adding subject to course" } }

    /**
     * The and block requires both columns to match, so only this one course-subject pairing is
     * removed. The course's other links and the subject's other links stay.
     */
    override suspend fun removeSubjectFromCourse(courseId: String, subjectId: String): Result<Unit> = runCatching {
        log.i { "[Repo] Removing subject $subjectId from course $courseId" }
        supabaseClient.from("course_subjects").delete {
            filter {
                and {
                    eq("course_id", courseId)
                    eq("subject_id", subjectId)
                }
            }
        }
        Unit
    }.onFailure { log.e(it) { "[Repo] Error removing subject from course" } }

    /**
     * Returns every subject-teacher link with no filter.
     */
    override suspend fun getSubjectTeachers(): Result<List<SubjectTeacher>> = runCatching {
        log.i { "[Repo] Fetching all subject-teacher links" }
        supabaseClient.from("subject_teachers")
            .select()
            .decodeList<SubjectTeacher>()
    }.onFailure { log.e(it) { "[Repo] Error fetching subject-teachers" } }

    /**
     * Creates one subject-teacher link row and returns it, or null when no row comes back.
     */
    override suspend fun addTeacherToSubject(subjectId: String, teacherId: String): Result<SubjectTeacher?> = runCatching {
        log.i { "[Repo] Adding teacher $teacherId to subject $subjectId" }
        supabaseClient.from("subject_teachers")
            .insert(mapOf("subject_id" to subjectId, "teacher_id" to teacherId)) { select() }
            .decodeList<SubjectTeacher>()
            .firstOrNull()
    }.onFailure { log.e(it) { "[Repo] Error adding teacher to subject" } }

    /**
     * Both ids must match, so only the single subject-teacher link is removed.
     */
    override suspend fun removeTeacherFromSubject(subjectId: String, teacherId: String): Result<Unit> = runCatching {
        log.i { "[Repo] Removing teacher $teacherId from subject $subjectId" }
        supabaseClient.from("subject_teachers").delete {
            filter {
                and {
                    eq("subject_id", subjectId)
                    eq("teacher_id", teacherId)
                }
            }
        }
        Unit
    }.onFailure { log.e(it) { "[Repo] Error removing teacher from subject" } }

    /**
     * Unlike getUserEnrollments, this has no user filter and returns enrollments for all users,
     * newest first.
     */
    override suspend fun getAllEnrollments(): Result<List<Enrollment>> = runCatching {
        log.i { "[Repo] Fetching all enrollments" }
        supabaseClient.from("enrollments")
            .select {
                order(column = "enrolled_at", order = Order.DESCENDING) // Order by enrolled_at descending
            }
            .decodeList<Enrollment>()
    }.onFailure { log.e(it) { "[Repo] Error fetching all enrollments" } }

    /**
     * Requests only user_id and name, so Teacher is decoded from just those two columns. The or
     * filter means profiles with role admin are listed as teachers too.
     */
    override suspend fun getAllTeachers(): Result<List<Teacher>> = runCatching {
        log.i { "[Repo] Fetching all teachers/admins profiles" }
        // Fetch profiles where role is either 'teacher' or 'admin'
        supabaseClient.from("profiles")
            .select(columns = Columns.list("user_id", "name")) {
                filter {
                    or {
                        eq("role", "teacher")
                        eq("role", "admin")
                    }
                }
            }
            .decodeList<Teacher>()
    }.onFailure { log.e(it) { "[Repo] Error fetching all teachers" } }
}
