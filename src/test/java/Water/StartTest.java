package Water;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndLoadingLeadToTheMainMenu() throws Exception {
        final Phone phone = new Phone();
        phone.waitFor("main menu", new Phone.Condition() {
            public boolean holds() {
                return phone.game.screen == 3 && phone.game.fadeMode == 0;
            }
        });
        assertEquals(48, phone.game.loadProgress);
    }
}
