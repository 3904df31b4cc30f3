package evdator.data.material;

/**
 * A material as a hash key: equal when the materials are equal property by property (their
 * images compared by content, see {@link Material#makeImagesHashable()}).
 */
public final class HashMaterial {
	private final Material d_material;

	public HashMaterial(Material material) {
		d_material = material;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HashMaterial hm && d_material.surrogateEquals(hm.d_material);
	}

	@Override
	public int hashCode() {
		return d_material.getClass().hashCode() * 31 + String.valueOf(d_material.getName()).toLowerCase().hashCode();
	}
}
