/*
 * Declares a subclass of MMFRuntime that adds no members, so it inherits all behaviour.
 */
package com.lordavel.turfmachine;

import Runtime.MMFRuntime;

public class Main extends MMFRuntime {

}
