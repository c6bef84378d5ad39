/*
 * Carries no data; EltaTroOneService posts it once, right after building its node.
 */
package com.eltatro.one.events;

public class NodeInitFinishedEvent {
}
