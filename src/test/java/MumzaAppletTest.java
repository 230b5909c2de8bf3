/*
 * Drives MumzaApplet's public calls while background threads wait for the Swing message dialogs
 * those calls show, close them and report their text, so failing calls do not hang a test. Each
 * test builds its own applet. The last test instead starts example/PageHost.java in a separate JVM
 * and checks what it prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

// MumzaApplet as the page calls it, on the test card that the README's build-and-test command
// puts on SoftHSM with stubs/make-card.sh.
public class MumzaAppletTest {
    static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    static final String PIN = "1234";

    // Waits for the next message dialog, closes it and gives its message.
    private static Future<Object> closeNextDialog() {
        // Each call gets a fresh single-thread executor that polls every 50 ms. The Future
        // completes only once a dialog shows, so tests bound it with their own timeouts.
        return Executors.newSingleThreadExecutor().submit(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        // Takes the first content component as the JOptionPane; other content
                        // would throw ClassCastException inside the Future. The message is read
                        // before dispose.
                        JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                        window.dispose();
                        return pane.getMessage();
                    }
                }
                Thread.sleep(50);
            }
        });
    }

    @Test(timeout = 10000)
    public void destroyReturnsRightAfterInit() {
        MumzaApplet applet = new MumzaApplet();
        applet.init();
        // Passes only if destroy returns within 10 seconds while no call is pending.
        applet.destroy();
    }

    // The page goes while Initialize's dialog is up: destroy waits for that call to get its false, then ends the worker.
    @Test(timeout = 30000)
    public void destroyDuringInitializeReturns() throws Exception {
        MumzaApplet applet = new MumzaApplet();
        applet.init();
        Future<Boolean> initialize = Executors.newSingleThreadExecutor().submit(() -> applet.Initialize("/no/such/library.so", PIN));
        // Waits until Initialize's failure dialog is showing, so destroy starts while that call is
        // still in progress.
        while (!Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing())) {
            Thread.sleep(50);
        }
        Thread destroy = new Thread(applet::destroy);
        destroy.start();
        // BLOCKED means destroy is waiting to enter a monitor. The dialog is closed only after
        // that, so the pending call ends while destroy waits on it.
        while (destroy.getState() != Thread.State.BLOCKED) {
            Thread.sleep(50);
        }
        closeNextDialog().get();
        destroy.join();
        assertFalse(initialize.get());
    }

    // A wrong PIN fails after a login too
    @Test(timeout = 30000)
    public void initializeFailsWithADialogUntilItGetsTheLibraryAndTheRightPin() throws Exception {
        MumzaApplet applet = new MumzaApplet();
        applet.init();
        // This first success shows that the later failures come from the bad inputs, not from the
        // card.
        assertTrue(applet.Initialize(LIBRARY, PIN));
        // A library name may not bring lines of its own into the provider's config
        for (String[] wrong : new String[][] { { LIBRARY, "4321" }, { "/no/such/library.so", PIN },
                { LIBRARY + "\nslotListIndex = 0", PIN }, { LIBRARY + "\\nslotListIndex = 0", PIN } }) {
            // The watcher starts before the call, so it can close the dialog while Initialize
            // waits on it.
            Future<Object> dialog = closeNextDialog();
            assertFalse(applet.Initialize(wrong[0], wrong[1]));
            assertTrue(dialog.get().toString().startsWith("Can not read the keystore from the smart card."));
        }
        // Succeeding again shows the failures left the applet usable.
        assertTrue(applet.Initialize(LIBRARY, PIN));
    }

    @Test(timeout = 10000)
    public void chainAndSignNeedInitializeFirst() throws Exception {
        // There is no init here; both calls must refuse and name the missing Initialize.
        MumzaApplet applet = new MumzaApplet();
        Future<Object> dialog = closeNextDialog();
        assertNull(applet.GetCertificateChain());
        assertEquals("Call Initialize method before GetCertificateChain.", dialog.get());
        dialog = closeNextDialog();
        assertNull(applet.Sign("AQID"));
        assertEquals("Call Initialize method before Sign.", dialog.get());
    }

    @Test
    public void exampleHostPrintsChainAndSignatureThenKillEndsItsJvm() throws Exception {
        // Uses this JVM's own launcher. stderr is inherited so errors from the host reach the test
        // log.
        Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "example/PageHost.java", LIBRARY, PIN, "AQID").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            assertTrue(host.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, host.exitValue());
            String[] lines = new String(host.getInputStream().readAllBytes()).split("\n");
            // Exactly two lines are expected: the chain, then one signature for the single data
            // argument.
            assertEquals(2, lines.length);
            for (String line : lines) {
                assertTrue(Base64.getDecoder().decode(line).length > 0);
            }
        } finally {
            // destroyForcibly ends the host even if waitFor timed out.
            host.destroyForcibly();
        }
    }
}
