package jex.data.impl;

import java.io.File;

/**
 * A file of a FILE item: a stored file under its own name, chained to the files sent with it.
 */
public class JexDataFile extends File {

	private static final long serialVersionUID = 1L;

	private final String _strName;
	/**
	 * A file that starts a chain is its own root.
	 */
	private JexDataFile _root = this;
	private JexDataFile _child = null;

	public JexDataFile(String name, File file) {
		super(file.getPath());
		_strName = name;
	}

	/**
	 * @param previous the file this one follows in the chain (null starts a chain)
	 */
	public JexDataFile(JexDataFile previous, String name, File file) {
		this(name, file);
		if (previous != null) {
			// Replaces any file previous was already linked to.
			previous._child = this;
			// Every file in a chain points to the first one.
			_root = previous._root;
		}
	}

	@Override
	public String getName() {
		// The name given at creation, not the name of the stored file.
		return _strName;
	}

	public JexDataFile getRootFile() {
		return _root;
	}

	public JexDataFile getChildFile() {
		return _child;
	}
}
