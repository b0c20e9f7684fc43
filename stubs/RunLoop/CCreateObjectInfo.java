// A plain stand-in for the game engine's runtime, not the engine: how an object is created; nothing of it is read.
package RunLoop;

public class CCreateObjectInfo {
}
