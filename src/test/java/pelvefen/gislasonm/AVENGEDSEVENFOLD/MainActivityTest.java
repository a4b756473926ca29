/*
 * Drives MainActivity under Robolectric and checks the first screen, the quiz rounds, scoring, the
 * high score file, back handling and when ads are asked for. Each test builds its own activity
 * with start() and then reads the activity's package-visible fields, such as correctIndex,
 * answerButtons and questionIndex, directly. click() idles the main looper after each tap so that
 * work posted by handlers runs before the assertions. An answer's delay runs off the main thread,
 * so waitFor polls with real sleeps and looper idles until the question text turns white again. Ad
 * calls are checked through the log lines the StartAppAd stub writes.
 */
package pelvefen.gislasonm.AVENGEDSEVENFOLD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Matches the number of questions in a round: the counter reads "1/6" after Begin Quiz, and
     * answering N times reaches the score dialog.
     */
    static final int N = 6;

    @Test
    public void startShowsLastScoreAndKeepsHighScoreFile() throws Exception {
        MainActivity activity = start();
        // With no earlier quiz the percentage shows in brackets; after a finished quiz the same
        // view is expected to read "16%" or "0%" without them.
        assertEquals("(0%)", text(activity.findViewById(R.id.percenttv)));
        assertEquals("0.0", readScoreFile(activity));

        // Start-up reads the stored value into highScore, so an activity built after this write
        // must report 0.5 instead of a fresh 0.
        Files.write(scoreFile(activity).toPath(), "0.5".getBytes());
        assertEquals(0.5f, start().highScore, 0f);
    }

    @Test
    public void moreAppsOpensStorePage() {
        MainActivity activity = start();
        click(activity, "More Apps");
        // Robolectric launches nothing, so the intent the activity tried to start is read back
        // from its shadow.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=example developer",
                intent.getDataString());
    }

    @Test
    public void beginQuizShowsFirstQuestion() {
        MainActivity activity = start();
        click(activity, "Begin Quiz");
        assertEquals("1/" + N, text(activity.findViewById(R.id.questionNumberTv)));
        assertShowsQuestion(activity);
    }

    @Test
    public void answerMarksItThenShowsNextQuestion() throws Exception {
        MainActivity activity = start();
        click(activity, "Begin Quiz");
        // Saved before clicking, because the next question sets a new correctIndex while this
        // button is still checked afterwards.
        int correct = activity.correctIndex;
        Button correctButton = activity.answerButtons[correct];
        correctButton.performClick();
        // A second tap on an answered question must not count again, so correctCount stays 1.
        correctButton.performClick();
        assertEquals(1, activity.correctCount);
        assertEquals("CORRECT ANSWER!", text(activity.questionView));
        assertEquals(activity.correctColor, activity.questionView.getCurrentTextColor());
        assertEquals(R.drawable.plain_button, drawableId(correctButton));

        waitForNextQuestion(activity);
        assertEquals("2/" + N, text(activity.findViewById(R.id.questionNumberTv)));
        // Button k normally uses drawable button(k+1); once the next question shows, the correct
        // button must be back on its own drawable and no longer on plain_button.
        int[] drawables = {R.drawable.button1, R.drawable.button2, R.drawable.button3, R.drawable.button4};
        assertEquals(drawables[correct], drawableId(correctButton));

        activity.answerButtons[wrongIndex(activity)].performClick();
        assertEquals("INCORRECT", text(activity.questionView));
        assertEquals(activity.incorrectColor, activity.questionView.getCurrentTextColor());
        // On a wrong answer the correct button is still switched to plain_button, so it stays
        // marked.
        assertEquals(R.drawable.plain_button, drawableId(activity.answerButtons[activity.correctIndex]));
    }

    @Test
    public void quizAsksEachQuestionOnceThenScoresAndKeepsOnlyBetterHighScore() throws Exception {
        // Host setup: Robolectric's MediaPlayer.create returns null without media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MainActivity activity = start();
        click(activity, "Begin Quiz");
        Set<Integer> asked = new HashSet<>();
        for (int i = 0; i < N; i++) {
            // HashSet.add returns false for a repeat, so this fails if any question comes up twice
            // in one round.
            assertTrue(asked.add(activity.questionIndex));
            assertShowsQuestion(activity);
            // Only the first question is answered right, giving 1 of 6.
            answer(activity, i == 0);
        }
        for (int i = 0; i < N; i++) {
            // After the last answer the round's bookkeeping is cleared, so the next round starts
            // with no question marked asked or answered.
            assertEquals(-1, activity.askedIds[i]);
            assertFalse(activity.answered[i]);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 1/6 is 16.67%, shown as 16, so the percentage is cut down rather than rounded.
        assertEquals("1/6 (16%)", text(dialog.findViewById(R.id.scoreTV)));
        assertEquals("Achieved New High Score!", ShadowToast.getTextOfLatestToast());
        // The file holds the score as a fraction in float text, not as a percentage.
        assertEquals(String.valueOf(1f / 6), readScoreFile(activity));

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("16%", text(activity.findViewById(R.id.percenttv)));

        // Clears the first round's toast, so the null check below sees only toasts from the second
        // round.
        ShadowToast.reset();
        click(activity, "Begin Quiz");
        for (int i = 0; i < N; i++) {
            answer(activity, false);
        }
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("0/6 (0%)", text(dialog.findViewById(R.id.scoreTV)));
        // 0/6 is not better than the stored 1/6, so no toast appears and the file keeps its old
        // value.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(String.valueOf(1f / 6), readScoreFile(activity));
        // Back on the score leaves the quiz as DONE does.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0%", text(activity.findViewById(R.id.percenttv)));
    }

    @Test
    public void backLeavesQuizThenAsksBeforeExit() throws Exception {
        MainActivity activity = start();
        click(activity, "Begin Quiz");
        // Starts the answer's delay, which is still running when back is pressed.
        activity.answerButtons[wrongIndex(activity)].performClick();
        activity.onBackPressed();
        assertEquals("0%", text(activity.findViewById(R.id.percenttv)));
        // The answer's delay ends on the first screen, and the next quiz starts from zero.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.wrongCount);

        // On the first screen back does not finish at once but opens an "Exit?" dialog.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsShowOnlyWhileNotPaused() throws Exception {
        // The controller is kept so the test can pause the activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The ad timer's first run, while resumed.
        waitFor(MainActivityTest::adShown);

        click(activity, "Begin Quiz");
        // Stops on a question whose questionIndex is a multiple of 4, such as 0 or 4.
        while (activity.questionIndex % 4 != 0) {
            answer(activity, true);
        }
        controller.pause();
        // Drops the earlier ad logs, so only calls made after the pause count.
        ShadowLog.clear();
        // Moves the looper's clock on by two seconds, running anything posted for that window
        // while the activity is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(adShown());
    }

    static MainActivity start() {
        // setup() runs create, start and resume, so each call gives a new activity on its first
        // screen.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void assertShowsQuestion(MainActivity activity) {
        // Question strings are named from the 1-based number: for questionIndex 0 the text is QQ1,
        // CC1 holds the answer count, PP1_1 onward are the answers and AA1 is the right one.
        int n = activity.questionIndex + 1;
        assertEquals(string(activity, "QQ" + n), text(activity.questionView));
        List<String> shown = new ArrayList<>(), expected = new ArrayList<>();
        for (Button button : activity.answerButtons) {
            if (button.getVisibility() == View.VISIBLE) {
                shown.add(text(button));
            }
        }
        for (int k = 1; k <= Integer.parseInt(string(activity, "CC" + n)); k++) {
            expected.add(string(activity, "PP" + n + "_" + k));
        }
        // Both lists are sorted because the test does not depend on which button shows which
        // answer; only the set of shown answers must match.
        shown.sort(null);
        expected.sort(null);
        assertEquals(expected, shown);
        assertEquals(string(activity, "AA" + n), text(activity.answerButtons[activity.correctIndex]));
    }

    /** Taps an answer and waits for the delay thread, which turns the question white again. */
    static void answer(MainActivity activity, boolean right) throws Exception {
        activity.answerButtons[right ? activity.correctIndex : wrongIndex(activity)].performClick();
        waitForNextQuestion(activity);
    }

    static void waitForNextQuestion(MainActivity activity) throws Exception {
        // The question turns white again only once the answer's delay has ended and the next
        // question is up.
        waitFor(() -> activity.questionView.getCurrentTextColor() == Color.WHITE);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; each round idles the main looper so that
        // work posted from the delay thread runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    // Every question has at least two answers, so buttons 0 and 1 always show.
    static int wrongIndex(MainActivity activity) {
        // Gives 1 for correctIndex 0 or 2 and 0 for 1 or 3; for example 3 gives 4 % 2 = 0.
        return (activity.correctIndex + 1) % 2;
    }

    static boolean adShown() {
        // Looks for the message the StartAppAd stub logs under its tag each time showAd is called.
        return ShadowLog.getLogsForTag("StartAppAd").stream().anyMatch(log -> log.msg.equals("showAd"));
    }

    static void click(MainActivity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is on text that contains the word, ignoring case; the first match is tapped,
        // and no match throws from get(0).
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static String string(MainActivity activity, String name) {
        // Resolves the string resource by name at run time; an unknown name gives id 0, for which
        // getString throws.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    static int drawableId(View view) {
        // Reads from the background drawable's shadow the resource id it was loaded from, so
        // backgrounds can be compared as drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static File scoreFile(MainActivity activity) {
        return new File(activity.getFilesDir(), activity.highScoreFileName);
    }

    static String readScoreFile(MainActivity activity) throws Exception {
        return new String(Files.readAllBytes(scoreFile(activity).toPath()));
    }
}
