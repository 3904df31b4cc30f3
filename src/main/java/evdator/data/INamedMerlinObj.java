package evdator.data;

/** A model object with a name. */
public interface INamedMerlinObj extends IMerlinObj, INamed {
}
