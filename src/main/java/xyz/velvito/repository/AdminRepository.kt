/*
 * Declares the suspend operations an admin needs to manage users, subjects, courses,
 * teacher-subject links, course-subject links and enrollments. Each method returns a Result that
 * holds either the value or the failure. The create and add methods wrap a nullable entity, so
 * callers must also handle a successful result that holds null.
 */
package xyz.velvito.repository

import xyz.velvito.model.Course
import xyz.velvito.model.CourseSubject
import xyz.velvito.model.Enrollment
import xyz.velvito.model.NewCourse
import xyz.velvito.model.Subject
import xyz.velvito.model.SubjectTeacher
import xyz.velvito.model.Teacher
import xyz.velvito.model.UserAccountDisplayInfo

interface AdminRepository {
    /**
     * The interface sets no base or bounds for page and pageSize; implementations define how they
     * map to rows.
     */
    suspend fun getUsersWithProfiles(page: Int, pageSize: Int): Result<List<UserAccountDisplayInfo>>
    suspend fun updateUserProfile(userId: String, profileUpdate: ProfileUpdatePayload): Result<Unit>
    suspend fun deleteUserByAdmin(userId: String): Result<Unit>

    suspend fun getSubjects(): Result<List<Subject>>
    suspend fun createNewSubject(name: String, description: String): Result<Subject?>
    suspend fun deleteSubjectById(subjectId: String): Result<Unit>

    suspend fun getCourses(): Result<List<Course>>
    suspend fun createNewCourse(courseData: NewCourse): Result<Course?>
    suspend fun deleteCourseById(courseId: String): Result<Unit>

    suspend fun getAllTeachers(): Result<List<Teacher>>
    suspend fun getSubjectTeachers(): Result<List<SubjectTeacher>>
    suspend fun addTeacherToSubject(subjectId: String, teacherId: String): Result<SubjectTeacher?>
    /**
     * A link is removed by its pair of ids, not by a link id; removeSubjectFromCourse works the
     * same way.
     */
    suspend fun removeTeacherFromSubject(subjectId: String, teacherId: String): Result<Unit>

    suspend fun getCourseSubjects(): Result<List<CourseSubject>>
    suspend fun addSubjectToCourse(courseId: String, subjectId: String): Result<CourseSubject?>
    suspend fun removeSubjectFromCourse(courseId: String, subjectId: String): Result<Unit>

    suspend fun getAllEnrollments(): Result<List<Enrollment>>
    /**
     * Unlike getAllEnrollments, this returns only the enrollments of one userId.
     */
    suspend fun getUserEnrollments(userId: String): Result<List<Enrollment>>

    suspend fun addEnrollment(userId: String, courseId: String): Result<Enrollment?>
}
