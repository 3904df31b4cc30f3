package evdator.data;

import java.io.Serializable;

/** Opacity of an object, 0 (transparent) to 1 (opaque). */
public interface IOpacity extends Serializable {
	float getValue();
}
