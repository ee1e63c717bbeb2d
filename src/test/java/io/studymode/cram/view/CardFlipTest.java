/*
 * Tests card flipping: CardPageLayout's flip state and its listener callbacks, and
 * AnimationFactory's moves through a ViewFlipper. The ViewFlipper's children pair up, two per
 * card. The events list records the callbacks in the order they arrive.
 */
package io.studymode.cram.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import io.studymode.cram.TestState;
import io.studymode.cram.anim.AnimationFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardFlipTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so events starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        TestState.reset();
    }

    /** A flip either way turns to the other side; the hint opens on the side shown and closes again. */
    @Test
    public void cardPageFlipsSidesAndTogglesHint() {
        CardPageLayout page = new CardPageLayout(context);
        page.setOnListener(new CardPageLayout.OnListener() {
            public void onCardHintShown(boolean isShown) { events.add("hint " + isShown); }
            public void onEditCardRequest() { }
            public void onExpandCarViewClick(String imageUrl, String text) { }
            public void onFlipCard() { events.add("flip"); }
            public void onTtsReplayRequest(boolean isHint) { }
        });
        page.setView("front", "", "back", "", "a hint", "", true);

        // A top-to-bottom rotation shows the other side, the reverse rotation returns, and an
        // instant flip turns the card again.
        page.rotateCardViewTopBottom();
        assertTrue(page.isCardFlipped());
        page.rotateCardViewBottomTop();
        assertFalse(page.isCardFlipped());
        page.handleInstantFlip();
        assertTrue(page.isCardFlipped());

        page.handleInstantShowHint();
        // Running the main looper lets the posted hint work finish, so the second call closes the
        // hint it opened.
        shadowOf(Looper.getMainLooper()).idle();
        page.handleInstantShowHint();
        assertEquals(List.of("flip", "flip", "hint true", "hint false"), events);
    }

    /** Children pair up as (first side, other side): a flip stays in the pair, next card moves on. */
    @Test
    public void flipsStayInThePairAndNextCardOpensTheChosenSide() {
        ViewFlipper flipper = new ViewFlipper(context);
        // Six children make three cards: (0,1), (2,3) and (4,5).
        for (int i = 0; i < 6; i++) {
            flipper.addView(new View(context));
        }
        // From child 0, false opens the second card on its other side, child 3.
        AnimationFactory.nextCardTransition(flipper, context, false);
        assertEquals(3, flipper.getDisplayedChild());
        // A flip from 3 stays in its pair and goes to 2. The instant flip returns to 3.
        AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.TOP_BOTTOM);
        assertEquals(2, flipper.getDisplayedChild());
        AnimationFactory.instantFlip(flipper);
        assertEquals(3, flipper.getDisplayedChild());
        // With true the next card opens on its first side: child 4, the start of the third pair.
        AnimationFactory.nextCardTransition(flipper, context, true);
        assertEquals(4, flipper.getDisplayedChild());
    }
}
