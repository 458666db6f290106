/*
 * Checks the code quiz stop "poi_quizz_code". openQuiz replaces the quiz's answer property in the
 * sample tour XML, registers Picasso's content provider and opens the stop. type taps keyboard
 * buttons by their labels, and keys reads the labels in child order. The tests check the CodeField
 * boxes, the validate button's enabled state and the result screen a validation starts. A right
 * code wins; a wrong code either clears the field or, when the stop has a lose text, loses; a quiz
 * with no answer closes itself.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzAnswerFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopQuizzCodeFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * ART is the exact property text in the sample tour, so passing it leaves the answer unchanged
     * and lets a test append further properties after it.
     */
    private static final String ART = "<Property name=\"quizz_code_answer\">ART</Property>";
    private StopActivity activity;

    /** Opens the sample code quiz (answer "ART", extra keys "XYZ"), its answer property replaced. */
    private void openQuiz(String answerProperties) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), "UTF-8")
                .replace("<Property name=\"quizz_code_answer\">ART</Property>", answerProperties);
        TourMLManager.getInstance().setCurrentTour(new Persister().read(Tour.class, xml, false));
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = Robolectric.buildActivity(StopActivity.class,
                new Intent(context, StopActivity.class).putExtra("ARG_STOP_ID", "poi_quizz_code")).setup().get();
    }

    private void type(String keys) {
        ViewGroup keyboard = activity.findViewById(R.id.stop_quizz_code_keyboard);
        // Each character is compared with the button labels exactly, so a character with no
        // matching label taps nothing.
        for (char key : keys.toCharArray()) {
            for (int i = 0; i < keyboard.getChildCount(); i++) {
                Button button = (Button) keyboard.getChildAt(i);
                // Every button with a matching label is clicked, not only the first, so duplicate
                // labels would give duplicate taps.
                if (button.getText().toString().equals(String.valueOf(key))) button.performClick();
            }
        }
    }

    private String keys() {
        ViewGroup keyboard = activity.findViewById(R.id.stop_quizz_code_keyboard);
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            // For the sample quiz the labels join to "ARTXYZ", the answer letters followed by the
            // extra keys.
            keys.append(((Button) keyboard.getChildAt(i)).getText());
        }
        return keys.toString();
    }

    @Test
    public void aFullRightCodeWins() throws Exception {
        openQuiz(ART);
        assertEquals("Which word is on the wall?",
                ((TextView) activity.findViewById(R.id.stop_quizz_code_question)).getText().toString());
        ViewGroup boxes = activity.findViewById(R.id.code_field_keys);
        TextView validate = activity.findViewById(R.id.stop_quizz_code_validate);
        // There is one box per answer letter, which makes three for ART.
        assertEquals(3, boxes.getChildCount());
        assertEquals("ARTXYZ", keys());
        assertEquals("OK", validate.getText().toString());
        // Validation stays disabled until every box is filled: after "AR" two of three boxes are
        // full, and after "T" all three are.
        assertFalse(validate.isEnabled());

        type("AR");
        assertFalse(validate.isEnabled());
        type("T");
        assertTrue(validate.isEnabled());
        validate.performClick();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertEquals("StopQuizzAnswerFragment", result.getStringExtra(StopActivity.EXTRA_STOP_TYPE));
        assertTrue(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, false));
    }

    @Test
    public void aWrongCodeShakesAndClearsTheField() throws Exception {
        openQuiz(ART);
        CodeField field = activity.findViewById(R.id.stop_quizz_code_field);
        TextView validate = activity.findViewById(R.id.stop_quizz_code_validate);
        type("XYZ");
        // "XYZ" fills all three boxes, so validation is enabled even though the code is wrong.
        assertEquals("XYZ", field.getText());
        validate.performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The stop has no lose text, so the wrong code starts nothing: the field empties,
        // validation is disabled again and the code area carries an animation.
        assertEquals("", field.getText());
        assertFalse(validate.isEnabled());
        assertNotNull(activity.findViewById(R.id.code_field_area).getAnimation());
    }

    @Test
    public void aWrongCodeLosesWhenTheStopHasALoseText() throws Exception {
        openQuiz(ART + "<Property name=\"quizz_lose_text\">Wrong.</Property>");
        // "TRA" has the right letters in the wrong order, which still counts as a wrong code, and
        // the lose text turns it into a defeat.
        type("TRA");
        ((TextView) activity.findViewById(R.id.stop_quizz_code_validate)).performClick();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertFalse(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, true));
    }

    @Test
    public void theCodeIsComparedWithoutCase() throws Exception {
        openQuiz("<Property name=\"quizz_code_answer\">art</Property>");
        // With a lower-case answer the labels come out as "XYZart", not "ARTXYZ" as above.
        assertEquals("XYZart", keys());
        // The boxes fill in upper case, and "ART" still matches the answer "art".
        type("art");
        ((TextView) activity.findViewById(R.id.stop_quizz_code_validate)).performClick();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertTrue(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, false));
    }

    @Test
    public void aSecondPatternIsTypedIntoItsOwnBoxes() throws Exception {
        openQuiz(ART);
        CodeField field = activity.findViewById(R.id.stop_quizz_code_field);
        // After setPattern("ART") the field takes input into the new pattern's boxes, and one
        // typed key gives the text "A".
        field.setPattern("ART");
        type("A");
        assertEquals("A", field.getText());
    }

    @Test
    public void aQuizWithoutAnswerIsClosed() throws Exception {
        openQuiz("");
        // With the answer property removed, the activity is already finishing right after setup.
        assertTrue(activity.isFinishing());
    }
}
