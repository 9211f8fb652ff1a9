final class StringReplacer {

	/**
	 * Replaces each string in find[] with the corresponding string in
	 * replace[] in every string of texts. Each search starts at the
	 * index of the previous match.
	 * 
	 * @param texts   Array of string that needs to have its characters replaced.
	 * @param find    Sequence of character needing to be replaced.
	 * @param replace String that will be substitued when find is detected.
	 */
	public final static void replaceEach(String[] texts, String[] find, String[] replace) {
		
		int indexof = -1;
		
		// Iterate over each string in the texts array.
		for (int i = 0; i < texts.length; i++) {
			indexof = -1;
			
			// Search through each of the specified strings that need to be replaced.
			for (int fs = 0; fs < find.length; fs++) {
				
				// indexof is not reset between find entries. Each search therefore resumes at the
				// previous match position and replaces only the first occurrence from there; once
				// one is missing, the later ones are left as they are.
				indexof = texts[i].indexOf(find[fs], indexof);
				if (indexof < 0)
					break;
				
				StringBuffer strb = new StringBuffer(texts[i]);
				
				// Remove the occurrence of the substring that is being replaced.
				strb.delete(indexof, indexof + find[fs].length());
				
				strb.insert(indexof, replace[fs]);
				// The new string is stored back into the caller's array.
				texts[i] = new String(strb);
			}
		}
	}
}
