/*
 * Checks how ErrorMessages turns numeric codes into text under Robolectric: codes known from the
 * asset files give their text followed by the code in parentheses, unknown codes give a default
 * text, and XML read from a stream adds new codes.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorMessagesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorCodeBecomesItsTextFromAssets() {
        // error_explain_ex.xml: the login's "number not recorded" answer
        assertEquals("This phone number is not recorded at any kindergarten (9041)", ErrorMessages.formatError(context, 9041));
        // error_explain.xml, through a caller's template (AddUserActivity, BabyProfileActivity)
        assertEquals("Failed: Network error, please check the connection (9001)",
                ErrorMessages.formatWithTemplate(context, "Failed: %s", 9001));
        // describeError takes no context and still returns the same text-and-code form.
        assertEquals("Wrong password (9042)", ErrorMessages.describeError(9042));
    }

    @Test
    public void unknownCodeGivesTheDefaultText() {
        // LoginActivity looks for this prefix to show the server's own message instead
        assertEquals("unknown error (777)", ErrorMessages.formatError(context, 777));
    }

    @Test
    public void entityTextAndIntegerCodesAreRead() {
        // The asset files are loaded first; the stream is then read with the same default text the
        // unknown-code test shows.
        ErrorMessages.loadErrorFiles(context);
        String xml = "<ErrorExplain><ErrorCode Number=\"12001\"><en>A &amp; B</en></ErrorCode>"
                + "<ErrorCode Integer=\"12002\"><en>Two</en></ErrorCode></ErrorExplain>";
        ErrorMessages.loadXml(context, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "unknown error");
        // The &amp; entity is decoded in the text, and a code given by an Integer attribute is
        // read like one given by Number.
        assertEquals("A & B (12001)", ErrorMessages.formatError(context, 12001));
        assertEquals("Two (12002)", ErrorMessages.formatError(context, 12002));
    }
}
