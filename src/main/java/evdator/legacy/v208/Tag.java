package evdator.legacy.v208;

import java.io.ObjectStreamException;
import java.io.Serializable;

/** Legacy tag, before tags were model objects: just a name. Read as a current tag. */
public class Tag implements Serializable {
	private static final long serialVersionUID = 1L;

	private String d_name;

	private Object readResolve() throws ObjectStreamException {
		return new evdator.feature.tags.Tag(d_name == null ? "" : d_name);
	}
}
