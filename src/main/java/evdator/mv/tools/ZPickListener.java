package evdator.mv.tools;

/**
 * A point pick listener that uses only the height of the picked point, so the model view lets it
 * pick on objects in any direction rather than only on the working plane.
 */
public interface ZPickListener extends IPointPickListener {
}
