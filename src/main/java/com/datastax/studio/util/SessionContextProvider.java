/*
 * Reports the current user, which is always the fixed name "admin".
 */
package com.datastax.studio.util;

public class SessionContextProvider {
    public static String getCurrentUser() {
        return "admin";
    }
}
