package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.Portal;

/**
 * Without capture support, selecting the picture item shows a hint saying so and does not open the
 * camera.
 */
public class CameraUnsupportedTest {

    @Test
    public void aPhoneWithNoCaptureSaysSo() throws Exception {
        Portal portal = Phone.standIn(false);

        Phone.select("Send a picture");
        Phone.page("Send a Picture");
        Phone.select("Your picture");
        assertEquals("Your phone does not give Pinwheel any way of taking pictures.", Phone.hint());
    }
}
