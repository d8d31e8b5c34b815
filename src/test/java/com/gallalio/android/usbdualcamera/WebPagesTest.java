/*
 * Sends HTTP requests with browser-like headers to the service's web server. It checks that bad
 * credentials get 401 with a Basic challenge, and that the main page comes back with its markers
 * filled. It also checks the player page for a file name and the 404 answer.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main page and the player page: what a browser gets from the server's pages. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends TestHost {

    /**
     * These headers go with each request, so the server answers as it does to a browser asking for
     * HTML.
     */
    private static final String BROWSER = "User-Agent: Mozilla/5.0\r\nAccept: text/html\r\n";

    @Test
    public void mainPageAfterTheLoginPlayerPageAndNotFound() throws Exception {
        USBCameraService service = TestHost.startService();
        int port = Loopback.startServer(service);
        // Wrong credentials, and the right ones' encoding with one letter's case changed.
        for (String credentials : new String[] {"d3Xefdh1k0Ptquk=", "ywPsgK47MEVqoH2="}) {
            String wrong = new String(Loopback.exchange(port, ("GET / HTTP/1.1\r\nAuthorization: Basic " + credentials + "\r\n"
                    + BROWSER + "\r\n").getBytes(StandardCharsets.UTF_8), 4096), StandardCharsets.UTF_8);
            // A 401 must also carry the Basic challenge, which makes a browser prompt for
            // credentials.
            assertTrue(wrong, wrong.startsWith("HTTP/1.0 401") && wrong.contains("WWW-Authenticate: Basic"));
        }

        String page = Loopback.get(port, "/", BROWSER);
        assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("<img id=\"video\" src=\"/video\""));
        // Its placeholders are filled: the title, the buttons' words, the prompt.
        assertTrue(page.contains("<title>" + service.httpServer.pageTitle + "</title>"));
        assertTrue(page.contains(service.getString(R.string.cam_switch)));
        // No "%%" may remain, so every marker of that form in the page was replaced.
        assertFalse(page.contains("%%"));

        String player = Loopback.get(port, "/media/IPS_2026-01-01.mp4", BROWSER);
        // The player page must point its source at `/get/` with the same file name.
        assertTrue(player, player.startsWith("HTTP/1.0 200") && player.contains("src=\"/get/IPS_2026-01-01.mp4\""));

        String missing = Loopback.get(port, "/nothing.here", BROWSER);
        // An unknown path must get both the 404 status and a "404 Not Found" body.
        assertTrue(missing, missing.startsWith("HTTP/1.0 404") && missing.contains("404 Not Found"));
    }
}
