/*
 * Drives FeedbackActivity through its submit menu against a MailStandIn server on HOST, then
 * checks the delivered message text, the attached JPEG files, the toasts and whether the activity
 * finishes. setUp must run first: it installs trust for HOST through MailStandIn.trustAt, gives
 * the mail server a fresh folder and the account the app logs in with, and builds the activity
 * with the firmware extra. tearDown stops the server before closing that trust. Each test that
 * expects a listener starts the server itself, so unreachableServerShowsError gets none. Results
 * arrive asynchronously, so waitFor keeps running the main looper until a condition holds or 20
 * seconds pass.
 */
package com.nordevik.eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nordevik.utils.mail.Mail;

import stubs.mail.MailStandIn;

/** Feedback as Settings opens it, sent to the SMTPS stand-in on 465 at the loopback address. */
// native graphics: the picked picture is re-read from its file through ImageDecoder
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Falls back to the loopback address when eagle.camera.addr is unset; the mail server binds
     * here and trustAt trusts the same host.
     */
    private static final String HOST = System.getProperty("eagle.camera.addr", "127.0.0.1");

    static {
        // Mail.MAIL_SMTP_SERVER reads this once; surefire may set it already
        if (System.getProperty("eagle.mail.host") == null) {
            // This static block runs when the class loads, ahead of every test, so the value is in
            // place before the first send can read it.
            System.setProperty("eagle.mail.host", HOST);
        }
    }

    /**
     * A new folder per test keeps messages from one test out of another's messages().
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AutoCloseable mTrust;
    private MailStandIn mMail;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // Trust is installed before the activity exists, and tearDown closes it only after the
        // server stops.
        mTrust = MailStandIn.trustAt(HOST);
        mMail = new MailStandIn(tmp.newFolder("mail"));
        // Uses the same address and password as Mail sends, so login succeeds;
        // refusedLoginShowsError overrides the password before starting the server.
        mMail.setAccount(Mail.MAIL_FROM_MAIL_ADDRESS, Mail.MAIL_ACCOUNT_PASSWORD);
        // the intent SettingActivity.startFeedback sends
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra("intent.code.fw", "model E1, firmware 4.1");
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist for clicks.
        mActivity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        mMail.stop();
        mTrust.close();
    }

    @Test
    public void sendsTitleDescriptionAndTwoPictures() throws Exception {
        mMail.start(HOST, MailStandIn.PORT);
        pickFromGallery("content://media/external/images/media/41", Color.RED);
        pickFromGallery("content://media/external/images/media/42", Color.BLUE);
        LinearLayout photos = (LinearLayout) mActivity.findViewById(R.id.photoContainer);
        // Two picks give three children, and after sending the count drops back to one, so one
        // child is not a picture.
        assertEquals(3, photos.getChildCount());

        fill("Lens cap", "The preview freezes after two minutes.");
        // Both conditions are awaited together, because a stored message alone does not yet mean
        // the activity has finished.
        waitFor(() -> mMail.messages().size() == 1 && mActivity.isFinishing());

        String text = new String(Files.readAllBytes(mMail.messages().get(0).toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Lens cap"));
        assertTrue(text, text.contains("model E1, firmware 4.1"));
        assertTrue(text, text.contains("The preview freezes after two minutes."));
        for (String n : new String[] {"41", "42"}) {
            // Each picture is expected as a file beside the first message, named mail-1- plus the
            // last segment of the picked Uri, 41 and 42 here.
            byte[] jpeg = Files.readAllBytes(new File(mMail.messages().get(0).getParentFile(), "mail-1-" + n + ".JPG").toPath());
            // FF D8 is the JPEG start-of-image marker, so each attachment arrives as a JPEG.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
        assertEquals(mActivity.getString(R.string.feedback_send_mail_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, photos.getChildCount());
    }

    @Test
    public void shortDescriptionIsRefused() throws Exception {
        mMail.start(HOST, MailStandIn.PORT);
        fill("Title", "too short");
        // The nine characters of "too short" are refused before sending, and the toast is already
        // there after the main looper idles inside fill.
        assertEquals(mActivity.getString(R.string.feedback_description_min_number), ShadowToast.getTextOfLatestToast());
        // Gives a send that had started by mistake 300 ms to reach the server before asserting
        // nothing arrived.
        Thread.sleep(300);
        assertTrue(mMail.messages().isEmpty());
    }

    @Test
    public void unreachableServerShowsError() throws Exception {
        // The server is never started here, so nothing listens on the mail port and the connection
        // fails.
        fill("Title", "Nothing answers on the mail port.");
        String error = mActivity.getString(R.string.feedback_send_mail_error);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Unlike a successful send, a failed one leaves the activity open.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void refusedLoginShowsError() throws Exception {
        // The server now expects a password the app does not send, so the login is refused and no
        // message is stored.
        mMail.setAccount(Mail.MAIL_FROM_MAIL_ADDRESS, "another password");
        mMail.start(HOST, MailStandIn.PORT);
        fill("Title", "The server does not know this password.");
        String error = mActivity.getString(R.string.feedback_send_mail_error);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mMail.messages().isEmpty());
        assertFalse(mActivity.isFinishing());
    }

    /** Add pictures, item Gallery, then the document picker returns the picture's Uri. */
    private void pickFromGallery(String uri, int color) throws Exception {
        // A 64 by 48 bitmap in the given colour is compressed to JPEG at quality 90 and registered
        // under the Uri, so reading that Uri returns these bytes.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(mActivity.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(jpeg.toByteArray()));

        mActivity.findViewById(R.id.addPictures).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item index 1 is the Gallery entry of the add-pictures dialog.
        shadowOf(dialog).clickOnItem(1);
        Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The count is taken before the result is delivered, so the wait checks that exactly one
        // child was added once the picture was read.
        int before = ((LinearLayout) mActivity.findViewById(R.id.photoContainer)).getChildCount();
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        waitFor(() -> ((LinearLayout) mActivity.findViewById(R.id.photoContainer)).getChildCount() == before + 1);
    }

    private void fill(String title, String description) {
        ((EditText) mActivity.findViewById(R.id.titleTv)).setText(title);
        ((EditText) mActivity.findViewById(R.id.contentEt)).setText(description);
        // Submitting goes through the menu item, and idling runs the main-thread work it posts,
        // such as the validation toast.
        shadowOf(mActivity).clickMenuItem(R.id.action_submit);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Posted callbacks are run before each check, so results handed back to the main
            // thread are seen; between rounds the loop sleeps 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails once the 20-second deadline set above has passed without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
