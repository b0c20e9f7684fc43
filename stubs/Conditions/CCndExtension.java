// A plain stand-in for the game engine's runtime, not the engine: a condition call; nothing of it is read.
package Conditions;

public class CCndExtension {
}
