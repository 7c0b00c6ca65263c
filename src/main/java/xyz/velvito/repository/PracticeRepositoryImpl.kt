/*
 * Reads practice content from a Supabase Postgrest backend and writes each user's
 * spaced-repetition progress back to it. Every public method wraps its queries in runCatching,
 * logs any failure and returns it inside a Result instead of throwing. Subject, topic and
 * collection lists come from the subjects and questions tables, and question rows with is_deleted
 * set are skipped. To pick a question, the repository reads the user's repetition_queue rows: due
 * questions come from rows whose next_review_timestamp has passed, and new questions are those
 * with no row at all. updateRepetitionState stores the state the caller computes after an answer.
 */
package xyz.velvito.repository

import com.diamondedge.logging.logging

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator

import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

import xyz.velvito.model.Question
import xyz.velvito.model.QuestionFilter
import xyz.velvito.model.Subject
import xyz.velvito.model.UserRepetitionState

/**
 * Holds only the client, a logger and an encoder, so no state carries over between calls and the
 * methods need no call order.
 */
class PracticeRepositoryImpl(
    private val supabaseClient: SupabaseClient
) : PracticeRepository {

    private val log = logging("PracticeRepository")

    // Encodes every column of a repetition state, defaults included (see updateRepetitionState).
    private val allColumnsJson = Json { encodeDefaults = true }

    override suspend fun getAvailableSubjects(): Result<List<Subject>> {
        return runCatching {
            log.info { "Fetching available subjects..." }
            // The whole table is loaded and then sorted by name in memory; an empty table gives an
            // empty list, not a failure.
            val subjects = supabaseClient.from("subjects")
                .select(Columns.ALL).decodeList<Subject>()
                .sortedBy { it.name }
            log.info { "Fetched ${subjects.size} subjects." }
            subjects
        }.onFailure { e ->
            log.error(e) { "Failed to fetch subjects." }
        }
    }

    /**
     * Keys are subject UUIDs; each value is that subject's distinct topic names in sorted order.
     */
    override suspend fun getAvailableTopicsGroupedBySubjectUUID(): Result<Map<String, List<String>>> {
        return runCatching {
            log.info { "Fetching topics grouped by subject UUID..." }
            val topicEntries = supabaseClient.from("questions")
                .select(Columns.list("subject", "topic")) {
                    filter {
                        eq("is_deleted", false)
                        // The null check and the empty-string check must both stay, since an IS
                        // NULL test does not exclude empty strings.
                        filterNot("topic", FilterOperator.IS, null)
                        neq("topic", "")
                    }
                }.decodeList<SubjectUUIDTopicPair>()

            // Example: rows (s1,"B"), (s1,"A") and (s1,"B") become s1 → ["A", "B"].
            val map = topicEntries.groupBy { it.subjectUUID }
                .mapValues { entry ->
                    entry.value.map { it.topic }
                        .distinct()
                        .sorted()
                }
                .filterValues { it.isNotEmpty() }

            log.info { "Fetched topics for ${map.size} subjects." }
            map
        }.onFailure { e ->
            log.error(e) { "Failed to fetch topics." }
        }
    }

    override suspend fun getAvailableCollections(): Result<List<String>> {
        return runCatching {
            log.info { "Fetching available collections..." }
            val result = supabaseClient.from("questions")
                .select(Columns.list("collection")) {
                    filter {
                        eq("is_deleted", false)
                        filterNot("collection", FilterOperator.IS, null)
                        neq("collection", "")
                    }
                }.decodeList<CollectionOnly>()
                .mapNotNull { it.collection }
                .filter { it.isNotBlank() }
                .distinct()
                .sorted()
            log.info { "Fetched ${result.size} distinct collections." }
            result
        }.onFailure { e ->
            log.error(e) { "Failed to fetch collections." }
        }
    }

    /**
     * Returns success with null when nothing is due or when no due question passes the filter.
     */
    override suspend fun getNextDueQuestion(
        userId: String,
        now: Instant,
        filter: QuestionFilter,
        limit: Long,
        excludeIds: Set<String>
    ): Result<Pair<Question, UserRepetitionState>?> {
        return runCatching {
            val excludedQueueIds = supabaseClient.from("repetition_queue")
                .select(Columns.list("question_id")) {
                    filter { eq("user_id", userId) }
                }.decodeList<QuestionIdOnly>().map { it.question_id }

            // Oldest due states first; more are fetched than needed since the question filter may drop some
            val dueStates: List<DueRepetitionStateDto> = supabaseClient.from("repetition_queue")
                .select(Columns.ALL) {
                    filter {
                        eq("user_id", userId)
                        lte("next_review_timestamp", now.toString())
                        if (excludeIds.isNotEmpty()) {
                            // This builds Postgrest list syntax: excludeIds {q1, q2} becomes
                            // "(q1,q2)", giving not.in.(q1,q2).
                            filterNot("question_id", FilterOperator.IN, excludeIds.joinToString(separator = ",", prefix = "(", postfix = ")"))
                        }
                    }
                    order("next_review_timestamp", Order.ASCENDING)
                    // With limit 3, up to 11 due rows are requested.
                    limit(limit * 2 + 5)
                }.decodeList<DueRepetitionStateDto>()

            // Having nothing due is a successful result holding null, not a failure.
            if (dueStates.isEmpty()) {
                log.info { "No due questions found matching criteria." }
                return@runCatching null
            } else log.info { "Found ${dueStates.size} potential due states." }

            val dueQuestionIds = dueStates.map { it.question_id }

            // This query sets no order, so firstOrNull below takes whichever matching row the
            // server returns first, not necessarily the one that is most overdue.
            val questions = supabaseClient.from("questions").select(Columns.ALL) {
                filter {
                    isIn("id", dueQuestionIds)
                    eq("is_deleted", false)
                    if (filter.subjects.isNotEmpty()) {
                        isIn("subject", filter.subjects.toList())
                    }
                    if (filter.topics.isNotEmpty()) {
                        isIn("topic", filter.topics.toList())
                    }
                    if (filter.collections.isNotEmpty()) {
                        isIn("collection", filter.collections.toList())
                    }
                }
                // The limit applies after the subject, topic and collection filters, so it caps
                // the number of matching questions rather than due rows.
                limit(limit)
            }.decodeList<Question>()

            log.info { "Fetched ${questions.size} question details matching due states and filters." }

            val nextQuestion = questions.firstOrNull()

            val nextState = if (nextQuestion != null) {
                // A match always exists here, because the question IDs were taken from dueStates
                // through isIn; without that, first would throw NoSuchElementException.
                val nextStateDto = dueStates.first { it.question_id == nextQuestion.id }
                nextStateDto.let {
                    // Arguments are passed by position, so their order must follow the
                    // UserRepetitionState constructor; swapping two fields of the same type would
                    // compile and quietly corrupt the state.
                    UserRepetitionState(
                        it.user_id,
                        it.question_id,
                        it.next_review_timestamp,
                        it.last_answered_timestamp,
                        it.current_interval_seconds,
                        it.ease_factor,
                        it.lapses,
                        it.status,
                        it.learning_step
                    )
                }
            } else null

            // nextState is non-null whenever nextQuestion is, so this yields the pair, or null
            // when the filters removed every due question.
            if (nextQuestion != null && nextState != null) {
                log.info { "Returning due question ${nextQuestion.id}" }
                nextQuestion to nextState
            } else {
                null
            }
        }.onFailure { e ->
            log.error(e) { "Error in getNextDueQuestion" }
        }
    }

    /**
     * A question counts as new when the user has no repetition_queue row for it.
     */
    override suspend fun getNewQuestion(
        userId: String,
        filter: QuestionFilter,
        limit: Long,
        excludeIds: Set<String>
    ): Result<Question?> {
        return runCatching {
            log.info { "Getting NEW question for user $userId, excluding ${excludeIds.size} IDs. Filter: $filter" }
            val existingQueryIds = supabaseClient.from("repetition_queue")
                .select(Columns.list("question_id")) {
                    filter { eq("user_id", userId) }
                }.decodeList<QuestionIdOnly>().map { it.question_id }.toSet()

            // Example: queue rows {q1} and excludeIds {q2} give {q1, q2}.
            val allExcludedIds = existingQueryIds + excludeIds

            log.info { "Total excluded IDs: ${allExcludedIds.size}" }

            val questionsDto = supabaseClient.from("questions").select(Columns.ALL) {
                filter {
                    eq("is_deleted", false)
                    if (filter.subjects.isNotEmpty()) {
                        isIn("subject", filter.subjects.toList())
                    }
                    if (filter.topics.isNotEmpty()) {
                        isIn("topic", filter.topics.toList())
                    }
                    if (filter.collections.isNotEmpty()) {
                        isIn("collection", filter.collections.toList())
                    }
                    if (allExcludedIds.isNotEmpty()) {
                        // Every excluded ID goes into the request filter, so this list grows as
                        // the user's queue grows.
                        filterNot("id", FilterOperator.IN, allExcludedIds.joinToString(separator = ",", prefix = "(", postfix = ")"))
                    }
                }
                limit(limit)
                // Ordering by id makes the pick deterministic: the lowest remaining ID that
                // matches the filter.
                order("id", Order.ASCENDING)
            }.decodeList<Question>()
            // No match gives success with null, so callers must tell an empty pool apart from a
            // failure.
            val nextQuestion = questionsDto.firstOrNull()
            log.info { "Found new question: ${nextQuestion?.id ?: "None"}" }
            nextQuestion
        }.onFailure { e ->
            log.error(e) { "Error in getNewQuestion" }
        }
    }

    override suspend fun updateRepetitionState(newState: UserRepetitionState): Result<Unit> {
        return runCatching {
            log.info { "Updating repetition state for question ${newState.questionId}, user ${newState.userId}. New state: $newState" }
            // Upsert inserts the state row or overwrites the existing one for this user and
            // question. Every column is sent: the client leaves out values equal to their defaults,
            // and an upsert only overwrites the columns it is sent.
            supabaseClient.from("repetition_queue")
                .upsert(
                    allColumnsJson.encodeToJsonElement(newState)
                )
            // The upsert's response is discarded; success only means the call did not throw.
            Unit
        }.onFailure { e ->
            log.error(e) { "Failed to update repetition state for question ${newState.questionId}" }
        }
    }
}
