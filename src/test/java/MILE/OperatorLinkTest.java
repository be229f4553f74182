package MILE;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileWriter;
import org.junit.jupiter.api.Test;

class OperatorLinkTest {

    @Test
    void theOperatorLinkWithoutAPromptOpensFromTheMainMenu() throws Exception {
        // Mode 2 adds the operator's link to the main menu; no Operator-Prompt is given.
        File jad = File.createTempFile("operator", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // Only these four lines are given, so the properties hold no Operator-Prompt.
            out.write("Operator-Mode: 2\nOperator-Menu-gn: More games\nOperator-URL-gn: http://example.com/games\n"
                    + "Operator-Message-gn: Get more games\n");
        }
        // The .jad's properties are set before the MIDlet starts, so mode 2 shows in the first
        // main menu.
        Play.start("--propertiesjad", jad.getPath());
        // No Operator-Prompt line, so no prompt is present.
        assertFalse(GameScreen.promptPresent);
        // The link's row (command 20) opens the link at once; mode 2 comes back to the main menu.
        Play.choose(20);
        Play.await("the main menu again", () -> HospitalSim.screenState == 161);
    }
}
