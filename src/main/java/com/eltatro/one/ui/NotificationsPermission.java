/*
 * Three-state record of whether notification permission has been asked for, converted to and from
 * the integers 0, 1 and 2 by toInt and fromInt.
 */
package com.eltatro.one.ui;

public enum NotificationsPermission {
    NOT_YET_ASKED(0),
    GRANTED_PERMISSION(1),
    DENIED_PERMISSION(2);

    private final int id;

    NotificationsPermission(int id) {
        this.id = id;
    }

    public static NotificationsPermission fromInt(int id) {
        switch (id) {
            case 0:
                return NOT_YET_ASKED;
            case 1:
                return GRANTED_PERMISSION;
            case 2:
                return DENIED_PERMISSION;
        }
        // Any other integer, such as a stored value of 3, throws instead of falling back to a
        // default.
        throw new RuntimeException("Unhandled value: " + id);
    }

    public int toInt() {
        return this.id;
    }
}
