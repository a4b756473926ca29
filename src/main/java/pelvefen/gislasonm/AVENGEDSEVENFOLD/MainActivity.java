/*
 * Runs a multiple-choice trivia quiz whose questions, answers and counts come from string
 * resources looked up by name, with StartApp ads shown on a timer and between questions. BeginQuiz
 * switches to the quiz layout and calls nextQuestion, which draws an unasked question at random
 * and has loadQuestion fill the buttons. Each answer button handler shows the result, then
 * delayThenAdvance waits on a background thread before advanceRunnable, on the main thread, calls
 * nextQuestion again. Once every question has been shown, the next call resets the tracking arrays
 * and showScore compares the fraction answered right against a high score kept in a private file.
 * goHome returns to the first screen and clears all per-quiz state.
 */
package pelvefen.gislasonm.AVENGEDSEVENFOLD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    TextView questionView;
    /**
     * Filled by loadQuestion with the four answer buttons of the quiz layout; index i holds the
     * answer placed in slot i.
     */
    Button[] answerButtons = new Button[4];
    Handler uiHandler = new Handler();
    /**
     * Slot in answerButtons whose text equals the correct answer, set by loadQuestion and read by
     * the four button handlers and advanceRunnable.
     */
    int correctIndex;
    final int correctColor = 0xffb3c833,
            incorrectColor = 0xffce5043;
    final String correctMessage = "CORRECT ANSWER!",
            incorrectMessage = "INCORRECT";
    int correctCount,
            wrongCount;
    /**
     * Zero-based question number; its resources are named with questionIndex + 1, so index 0 reads
     * QQ1, AA1 and so on.
     */
    int questionIndex;
    /**
     * Ordinal shown as questionNumber/questionCount; incremented per loaded question and reset
     * only in goHome.
     */
    int questionNumber = 0;
    /**
     * paused is true while the activity is not resumed or after Exit, and ad runnables skip
     * showing ads then; busy is true from an answer tap until advanceRunnable runs.
     */
    boolean paused,
            busy;
    final int shortDelay = 500,
            longDelay = 3000;
    String correctAnswer;
    int percent;

    /**
     * 1 while the quiz layout is shown and 0 on the first screen; onBackPressed chooses between
     * leaving the quiz and the exit dialog by it.
     */
    int inQuiz = 0;
    Handler adHandler;
    Timer timer;
    private StartAppAd ad = new StartAppAd(this);
    String questionCountText;
    int questionCount;

    final String highScoreFileName = "triviahighscorefile.txt";
    /**
     * Best fraction answered right so far, from 0 to 1, not a percentage.
     */
    float highScore;

    /**
     * askedIds holds the question indexes drawn so far, with -1 marking a free slot; answered has
     * one flag per question and is filled in order, one per nextQuestion call, so it counts
     * questions shown.
     */
    int[] askedIds;
    boolean[] answered;

    /**
     * Opens a store page in whatever app handles ACTION_VIEW for the URI; its View parameter
     * matches the signature required of a handler named by android:onClick in a layout.
     */
    public void MoreApps(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/developer?id=example developer"));
        startActivity(browserIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // adHandler must exist before scheduleAds, since the timer's first run fires with zero
        // delay; it belongs to the main thread, so posted ad runnables run only after onCreate
        // returns, after StartAppSDK.init below.
        adHandler = new Handler();
        correctCount = 0;
        wrongCount = 0;

        // Show an ad every 45 seconds
        scheduleAds(45);

        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
        StartAppAd.showSplash(this, savedInstanceState);

        setContentView(R.layout.first_screen);

        // Show the slider
        StartAppAd.showSlider(this);

        // Load high score
        loadHighScore();

        // Show the last score percentage
        TextView percentTV = findViewById(R.id.percenttv);
        // percent is still zero here, since only showScore sets it.
        percentTV.setText("(" + percent + "%)");
        percentTV.invalidate();

        // Get the number of questions
        questionCountText = getResources().getString(getStringResId("CC"));

        // Convert them to an int
        questionCount = Integer.parseInt(questionCountText);

        // Both arrays are sized from the CC count, so every question index must be below
        // questionCount; askedIds starts all -1 because 0 is a valid question index.
        answered = new boolean[questionCount];
        askedIds = new int[questionCount];
        for (int i = 0; i < questionCount; i++) {
            askedIds[i] = -1;
        }
    }

    /**
     * Ok sets paused before finish so ad runnables still pending skip showing an ad.
     */
    void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Exit?")
                .setMessage("Are you sure you want to Exit?")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        paused = true;
                        finish();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Shows right/total and its percentage in a dialog whose DONE button or cancellation both call
     * goHome. For 7 right of 9, scoreNumber is 0.777..., percent is 77 and the text reads 7/9
     * (77%). A fraction strictly above highScore plays a sound, shows a toast and is saved; a tie
     * does not count. The counts are then cleared for the next quiz.
     */
    public void showScore() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("");
        LayoutInflater inflater = getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.player_score_screen, null);
        alertDialog.setView(dialogLayout);

        alertDialog.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goHome();
            }
        });
        // Back or a tap outside leaves the quiz too, instead of staying on its last question.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                goHome();
            }
        });

        // show returns at once, so the score text below is filled in on the dialog already shown.
        alertDialog.show();

        float scoreNumber = (float)correctCount / (correctCount+wrongCount);

        percent = (int)(scoreNumber * 100);

        TextView scoreTV = dialogLayout.findViewById(R.id.scoreTV);
        scoreTV.setText(correctCount + "/" + (correctCount + wrongCount) + " (" + percent + "%)");
        scoreTV.invalidate();

        if (scoreNumber > highScore) {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.tadawin);
            // Releases the player once the sound ends, so each new high score does not leave one
            // open.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
            showToast("Achieved New High Score!");
            highScore = scoreNumber;
            saveHighScore();
        }
        correctCount = 0;
        wrongCount = 0;
    }

    @Override
    public void onBackPressed() {
        // Inside the quiz, back shows an ad and returns to the first screen without the score
        // dialog; on the first screen it asks before finishing.
        if (inQuiz > 0) {
            ad.showAd();
            ad.loadAd();
            goHome();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void onPause() {
        // The ad runnables run on the main thread and check this flag, so ads posted while the
        // activity is in the background are skipped.
        paused = true;
        super.onPause();
        ad.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        ad.onResume();
    }

    @Override
    public void onDestroy() {
        // The ad timer's thread would otherwise run on and keep this activity.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Sets the first unset flag and returns false; returns true only when all questionCount flags
     * were already set. With 3 questions, the first three calls return false and the fourth
     * returns true, which nextQuestion takes as the end of the quiz.
     */
    boolean markNextAnswered() {
        for (int i = 0; i < questionCount; i++) {
            if (!answered[i]) {
                answered[i] = true;
                return false;
            }
        }
        return true;
    }

    // Returns whether all questions have been asked yet or not
    boolean allAsked() {
        for (int i = 0; i < questionCount; i++) {
            if (askedIds[i] == -1) {
                return false;
            }
        }
        return true;
    }

    // True if already asked/marked, false if it wasn't
    boolean markAsked(int id) {
        for (int i = 0; i < questionCount; i++) {
            if (askedIds[i] == id) {
                return true;
            }
        }

        // A new id goes into the first free slot, so ids stay in the order drawn; with no free
        // slot the id is not stored and false is returned.
        for (int i = 0; i < questionCount; i++) {
            if (askedIds[i] == -1) {
                askedIds[i] = id;
                return false;
            }
        }

        return false;
    }

    void showToast(String message) {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * Writes highScore as its float text, such as 0.75, replacing the file's contents; failures
     * are only printed.
     */
    void saveHighScore() {
        String data = "" + highScore;
        FileOutputStream fos = null;

        try {
            fos = openFileOutput(highScoreFileName, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file a byte at a time into data. Any failure, such as no file yet on first run,
     * saves and uses 0.0 instead. The text is then parsed as a float, so content that is not a
     * number throws here.
     */
    void loadHighScore() {
        String data = "";
        FileInputStream fis = null;

        try {
            fis = openFileInput(highScoreFileName);
            int cur;
            while ((cur = fis.read()) != -1) {
                data += (char)cur;
            }
            fis.close();
        } catch (Exception e) {
            highScore = 0.0f;
            saveHighScore();
            data = "0.0";
        }

        highScore = Float.parseFloat(data);
    }

    /**
     * Draws random indexes until one not yet in askedIds comes up, with markAsked recording it as
     * a side effect of the loop test. Once all are asked, allAsked short-circuits and the draw is
     * kept without marking. markNextAnswered then decides: true ends the quiz, resetting both
     * arrays before showScore, and false loads the drawn question.
     */
    void nextQuestion() {
        do {
            questionIndex = new Random().nextInt(questionCount);
        } while (!allAsked() && markAsked(questionIndex));

        if (markNextAnswered()) {

            for (int i = 0; i < questionCount; i++) {
                askedIds[i] = -1;
                answered[i] = false;
            }

            questionIndex = 0;

            showScore();

        } else {

            loadQuestion(questionIndex);

            // Schedules an ad two seconds later when the drawn index is a multiple of 4, such as
            // 0, 4 or 8; paused is checked only when it runs.
            if (questionIndex % 4 == 0) {
                adHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            ad.showAd();
                            ad.loadAd();
                        }
                    }
                }, 2000);
            }

            questionNumber++;
            TextView questionTV = findViewById(R.id.questionNumberTv);
            questionTV.setText(questionNumber + "/" + questionCount);
        }
    }

    /**
     * The quiz layout must be set before nextQuestion, because loadQuestion and the counter text
     * look up views in it; questionIndex is replaced by nextQuestion's draw.
     */
    public void BeginQuiz(View v) {
        questionIndex = -1;
        setContentView(R.layout.activity_main);
        inQuiz = 1;
        nextQuestion();
        StartAppAd.showSlider(this);
    }

    public void goHome() {
        inQuiz = 0;
        questionNumber = 0;
        setContentView(R.layout.first_screen);

        TextView percentText = findViewById(R.id.percenttv);
        percentText.setText(percent + "%");
        percentText.invalidate();

        // Clears counts and asked tracking so the next quiz starts from zero and can pick every
        // question again, and drops an answer's pending advance.
        correctCount = 0;
        wrongCount = 0;
        busy = false;
        for (int i = 0; i < questionCount; i++) {
            askedIds[i] = -1;
            answered[i] = false;
        }
        questionIndex = 0;
        StartAppAd.showSlider(this);
        ad.showAd();
        ad.loadAd();
    }

    /**
     * Restores the correct button's own drawable, which the answer handlers replaced with
     * plain_button to reveal it. goHome clears busy, so a delay that ends after leaving the quiz
     * changes nothing.
     */
    final Runnable advanceRunnable = new Runnable() {
        public void run() {
            if (!busy) {
                return;
            }
            busy = false;

            if (correctIndex == 0) {
                answerButtons[correctIndex].setBackgroundResource(R.drawable.button1);
            }

            if (correctIndex == 1) {
                answerButtons[correctIndex].setBackgroundResource(R.drawable.button2);
            }

            if (correctIndex == 2) {
                answerButtons[correctIndex].setBackgroundResource(R.drawable.button3);
            }

            if (correctIndex == 3) {
                answerButtons[correctIndex].setBackgroundResource(R.drawable.button4);
            }

            // Undoes the result color set by the button handler; the text itself is replaced by
            // the next question's.
            questionView.setTextColor(Color.WHITE);

            nextQuestion();
        }
    };

    void delayThenAdvance(final boolean correct) {
        // The sleep runs off the main thread so the highlight stays visible: 3000 ms after a wrong
        // answer, 500 ms after a right one. Views are then updated only through uiHandler. busy is
        // true until advanceRunnable runs, and the answer handlers ignore taps meanwhile.
        busy = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exactly one of the two sleeps runs, chosen by correct.
                    if (!correct) SystemClock.sleep(longDelay);
                    if (correct) SystemClock.sleep(shortDelay);
                    uiHandler.post(advanceRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Ignores taps while busy, so only the first tap on a question is scored. Scores a tap on slot
     * 0, shows the result in questionView, marks the correct button whichever was tapped, and
     * starts the delay before the next question. Button2 to Button4 do the same for slots 1 to 3.
     */
    public void Button1(View v) {
        if (busy) {
            return;
        }
        boolean correct = false;
        if (correctIndex == 0) {
            questionView.setTextColor(correctColor);
            questionView.setText(correctMessage);
            correct = true;
            correctCount++;
        } else {
            questionView.setTextColor(incorrectColor);
            questionView.setText(incorrectMessage);
            wrongCount++;
        }

        answerButtons[correctIndex].setBackgroundResource(R.drawable.plain_button);
        delayThenAdvance(correct);
    }

    public void Button2(View v) {
        if (busy) {
            return;
        }
        // Starts true and is cleared in the wrong branch, giving the same result as the other
        // handlers.
        boolean correct = true;
        if (correctIndex == 1) {
            questionView.setTextColor(correctColor);
            questionView.setText(correctMessage);
            correctCount++;
        } else {
            questionView.setTextColor(incorrectColor);
            questionView.setText(incorrectMessage);
            wrongCount++;
            correct = false;
        }

        answerButtons[correctIndex].setBackgroundResource(R.drawable.plain_button);
        delayThenAdvance(correct);
    }

    public void Button3(View v) {
        if (busy) {
            return;
        }
        boolean correct = false;
        if (correctIndex == 2) {
            questionView.setTextColor(correctColor);
            questionView.setText(correctMessage);
            correct = true;
            correctCount++;
        } else {
            questionView.setTextColor(incorrectColor);
            questionView.setText(incorrectMessage);
            wrongCount++;
        }

        answerButtons[correctIndex].setBackgroundResource(R.drawable.plain_button);
        delayThenAdvance(correct);
    }

    public void Button4(View v) {
        if (busy) {
            return;
        }
        boolean correct = false;
        if (correctIndex == 3) {
            questionView.setTextColor(correctColor);
            questionView.setText(correctMessage);
            correct = true;
            correctCount++;
        } else {
            questionView.setTextColor(incorrectColor);
            questionView.setText(incorrectMessage);
            wrongCount++;
        }

        answerButtons[correctIndex].setBackgroundResource(R.drawable.plain_button);
        delayThenAdvance(correct);
    }

    /**
     * Reads question questionIndex + 1 from string resources: CCn gives its answer count, QQn its
     * text, AAn the correct answer's text and PPn_k the k-th answer. The answers are shuffled into
     * the first answerCount buttons and the unused ones are hidden.
     */
    void loadQuestion(int questionIndex) {
        int[] answerBuckets = new int[4];
        for (int i = 0; i < 4; i++) {
            answerBuckets[i] = 0;
        }

        // Get the number of answers per question
        String answerCountText = getResources().getString(getStringResId("CC" + (questionIndex + 1)));

        // Convert that to an integer
        int answerCount = Integer.parseInt(answerCountText);

        questionView = findViewById(R.id.QuestionTextView);

        answerButtons[0] = findViewById(R.id.TheAnswer1);
        answerButtons[0].setVisibility(View.VISIBLE);

        answerButtons[1] = findViewById(R.id.TheAnswer2);
        answerButtons[1].setVisibility(View.VISIBLE);

        answerButtons[2] = findViewById(R.id.TheAnswer3);
        answerButtons[2].setVisibility(View.VISIBLE);

        answerButtons[3] = findViewById(R.id.TheAnswer4);
        answerButtons[3].setVisibility(View.VISIBLE);

        questionView.setText(getStringResId("QQ" + (questionIndex + 1)));

        // Counts of 2 or 3 hide the unused buttons; any other count leaves all four visible.
        if (answerCount == 2) {
            answerButtons[2].setVisibility(View.INVISIBLE);
            answerButtons[3].setVisibility(View.INVISIBLE);
        }
        if (answerCount == 3) {
            answerButtons[3].setVisibility(View.INVISIBLE);
        }

        // Load correct answer
        correctAnswer = getResources().getString(getStringResId("AA" + (questionIndex + 1)));

        // Randomly choosing one answer and placing it into a button
        for (int i = 0; i < answerCount; i++) {
            // Draws k from 1 to answerCount until it is not yet in answerBuckets; zero marks an
            // empty bucket and never matches, since k starts at 1. With 3 answers the picks might
            // go 2, then 3 after a repeated 2, then 1.
            int choice = 0;
            while(true) {
                choice = new Random().nextInt(answerCount) + 1;

                boolean ok = true;
                for (int j = 0; j < answerCount; j++) {
                    if (answerBuckets[j] == choice) {
                        ok = false;
                    }
                }
                if (ok) {
                    break;
                }
            }

            answerBuckets[i] = choice;

            // setText with an int takes it as a resource id.
            answerButtons[i].setText(getStringResId("PP" + (questionIndex + 1) + "_" + choice));
        }

        // Determining which one is correct
        for (int i = 0; i < 4; i++) {
            if (correctAnswer.equals(answerButtons[i].getText())) {
                correctIndex = i;
                break;
            }
        }

        questionView.invalidate();

    }

    private int getStringResId(String name) {
        // getIdentifier returns 0 when no string resource has this name.
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    /**
     * The Timer's own thread only posts; showing the ad and reading paused happen on the main
     * thread through adHandler. The first post comes at once, then one every timeInSeconds seconds
     * until onDestroy cancels the Timer.
     */
    void scheduleAds(int timeInSeconds) {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    adHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                ad.showAd();
                                ad.loadAd();
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, 0, timeInSeconds * 1000);
    }
}
