/*
 * Draws a bar chart of activity values. SevenDayActivityGraph scales each value against the
 * largest one and passes that fraction and the day label to GraphBar. GraphBar takes an equal
 * share of the row width and animates its filled bar up from zero. The preview builds seven days
 * of random values, oldest first, with short weekday labels taken from the system clock and time
 * zone. Nothing limits the list to seven entries; any number of bars just split the row.
 */
package unnamed

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime


@Composable
fun SevenDayActivityGraph(
    modifier: Modifier = Modifier,
    activityData: List<ActivityData>
) {

    // An empty list, or one whose largest value is 0, falls back to 1 so the division below never
    // gives NaN; with all values 0 every bar stays empty. Values are assumed non-negative, so
    // fractions stay in 0..1 with the largest bar full height.
    val maxValue = activityData.maxOfOrNull { it.value }?.takeIf { it > 0 }?.toFloat() ?: 1f

    // With bottom alignment and a weight of 1 on each GraphBar column, N bars split the 200 dp row
    // equally and share a common baseline.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(200.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        activityData.forEach { data ->
            val barHeight = data.value / maxValue
            GraphBar(barHeight, data.dayLabel)
        }
    }
}

@Composable
fun RowScope.GraphBar(barHeight: Float, dayLabel: String) {
    // isAnimated starts false, so the first frame targets 0. Because remember keeps it across
    // recompositions, the rise plays once while the bar stays in composition.
    var isAnimated by remember { mutableStateOf(false) }

    // The tween runs over 1000 ms toward the target. If barHeight changes later, the bar animates
    // from its current height to the new one.
    val animatedHeight by animateFloatAsState(
        targetValue = if (isAnimated) barHeight else 0f,
        animationSpec= tween(1000)
    )

    // Keyed on Unit, this effect runs once when the bar enters composition. After a 200 ms pause,
    // flipping the flag starts the rise.
    LaunchedEffect(Unit) {
        delay(200)
        isAnimated = true
    }

    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Bottom
    ) {
        // The track's weight gives it the column height left over after the spacer and label. Its
        // 4 dp padding leaves 24 − 8 = 16 dp, which matches the inner bar's width.
        Box(
            modifier = Modifier
                .weight(1f)
                .width(24.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .padding(4.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            // fillMaxHeight takes the animated fraction of the padded track height, so 0.5 fills
            // half. BottomCenter alignment anchors the bar so it grows upward.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .width(16.dp)
                    .fillMaxHeight(animatedHeight)
                    .background(MaterialTheme.colorScheme.primary)

            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = dayLabel,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}
 //Preview
@Composable
fun SevenDayActivityGraphPreview() {
    val now = Clock.System.now()
    val currentTime = now.toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Counting 6 downTo 0 puts the oldest day first and today last.
    val sampleData = (6 downTo 0).map { daysAgo ->
        val date = currentTime.minus(daysAgo, DateTimeUnit.DAY)
        // For example, MONDAY becomes "monday", then "Monday", then "Mon".
        val dayLabel = date.dayOfWeek.name.lowercase()
            .replaceFirstChar { it.titlecase() }
            .take(3)

        ActivityData(
            value = (10..100).random(),
            dayLabel = dayLabel
        )
    }

    Surface(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {

            SevenDayActivityGraph(
                activityData = sampleData
            )
        }
    }
}
