/*
 * Checks normalize: surrounding spaces and trailing slashes are removed while port and path stay;
 * blank, null, non-http and host-less values all give the fallback.
 */
package com.mellenex.mealpass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerConnectionTest {
    @Test
    public void normalizeKeepsValidAddressesAndFallsBackOtherwise() {
        String fallback = "https://fallback.example";
        assertEquals("https://meal.example", ServerConnection.normalize(" https://meal.example// ", fallback));
        assertEquals("http://meal.example:8080/app", ServerConnection.normalize("http://meal.example:8080/app/", fallback));
        // Trims to an empty string, which URL rejects.
        assertEquals(fallback, ServerConnection.normalize("  ", fallback));
        assertEquals(fallback, ServerConnection.normalize(null, fallback));
        assertEquals(fallback, ServerConnection.normalize("ftp://meal.example", fallback));
        assertEquals(fallback, ServerConnection.normalize("https://", fallback));
    }
}
