package com.jalvimex.model;

/**
 * The first two photos of an answer; any further GUIDs are kept after them. Item.S_FOTO keeps
 * them as a ";"-separated list of GUIDs (the form read by UtilStoredFiles and
 * ActionPlanDetailFragment), so fromS_FOTO/toS_FOTO convert to and from that list; an empty place
 * keeps its position, e.g. ";guid2".
 */
public class Fotos {

	private String foto1;
	private String foto2;
	// the GUIDs after the second, kept as they are
	private String rest;

	/**
	 * Null when S_FOTO holds no photo.
	 */
	public static Fotos fromS_FOTO(String s_FOTO) {
		if (s_FOTO == null || s_FOTO.trim().length() == 0) return null;
		// Without a limit, split drops trailing empty strings, so "guid1;" gives one element and
		// foto2 stays null.
		String[] guids = s_FOTO.split(";");
		Fotos f = new Fotos();
		f.foto1 = guids.length > 0 && guids[0].length() > 0 ? guids[0] : null;
		f.foto2 = guids.length > 1 && guids[1].length() > 0 ? guids[1] : null;
		// Split again with limit 3 so the rest keeps its own separators, e.g. "a;b;c;d" gives rest
		// "c;d".
		String[] parts = s_FOTO.split(";", 3);
		f.rest = parts.length > 2 ? parts[2] : null;
		return f;
	}

	public String toS_FOTO() {
		// With a rest, both places are written even when empty, so the rest starts at the third
		// position again.
		if (rest != null) return (foto1 == null ? "" : foto1) + ";" + (foto2 == null ? "" : foto2) + ";" + rest;
		if (foto2 == null) return foto1 == null ? "" : foto1;
		return (foto1 == null ? "" : foto1) + ";" + foto2;
	}

	public String getFoto1() {
		return foto1;
	}

	public void setFoto1(String foto1) {
		this.foto1 = foto1;
	}

	public String getFoto2() {
		return foto2;
	}

	public void setFoto2(String foto2) {
		this.foto2 = foto2;
	}
}
