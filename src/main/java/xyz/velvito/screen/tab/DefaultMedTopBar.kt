package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.velvito.model.GroupLesson
import xyz.velvito.model.Subject

/**
 * The medium top bar the tabs share; the title is read when the bar draws.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DefaultMedTopBar(title: () -> String) {
    MediumTopAppBar(title = { Text(title()) })
}

/**
 * A button label on its own, with no leading icon.
 */
@Composable
fun NoIconText(text: String) {
    Text(text)
}

/**
 * The name of the lesson's subject, looked up among the fetched subjects.
 */
@Composable
fun FlowRowScope.LessonSubjects(subjects: List<Subject>, lesson: GroupLesson) {
    // Every subject whose id equals lesson.subject_id is shown. If the id is missing from the
    // list, nothing is shown, and duplicate ids would each show.
    subjects.filter { it.id == lesson.subject_id }.forEach { subject ->
        Text(
            text = subject.name,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.secondary
        )
    }
}
