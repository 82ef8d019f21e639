/**
 * Text remap tables for GameCanvas.texts, the strings of /res/Text.lang. textIds maps a text id
 * (the key used by the code and by level scripts) to a line of Text.lang; levelNameIds holds the
 * lines of the 12 level names. Generated with Text.lang; keep the two in step.
 */
final class Tables {

	/**
	 * Key k gives texts[textIds[k]]. Keys 99..118 are the achievement names, 119..138 their
	 * descriptions, 140..159 the script texts (dialogue lines and toasts). Keys 16, 19, 20 and 33
	 * have their own lines (160..163) because texts[16], [19], [20] and [33] are also read
	 * directly with another meaning (options title, "More games", "Help", the about text).
	 */
	static final short[] textIds = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, // 0..9
		10, 11, 12, 13, 14, 15, 160, 17, 18, 161, // 10..19
		162, 21, 22, 23, 24, 25, 26, 27, 28, 29, // 20..29
		30, 31, 32, 163, 34, 35, 36, 37, 38, 39, // 30..39
		40, 41, 42, 43, 44, 45, 46, 47, 48, 49, // 40..49
		50, 51, 52, 53, 54, 55, 56, 57, 58, 59, // 50..59
		60, 61, 62, 63, 64, 65, 66, 67, 68, 69, // 60..69
		70, 71, 72, 73, 74, 75, 76, 77, 78, 79, // 70..79
		80, 81, 82, 83, 84, 85, 86, 87, 88, 89, // 80..89
		90, 91, 92, 93, 94, 95, 96, 97, 98, 99, // 90..99
		100, 101, 102, 103, 104, 105, 106, 107, 108, 109, // 100..109
		110, 111, 112, 113, 114, 115, 116, 117, 118, 119, // 110..119
		120, 121, 122, 123, 124, 125, 126, 127, 128, 129, // 120..129
		130, 131, 132, 133, 134, 135, 136, 137, 138, 139, // 130..139
		140, 141, 142, 143, 144, 145, 146, 147, 148, 149, // 140..149
		150, 151, 152, 153, 154, 155, 156, 157, 158, 159, // 150..159
	};

	/**
	 * Lines of the level names, one per level index 0..11. The names are also the record store
	 * keys of the best scores.
	 */
	static final short[] levelNameIds = {
		164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175,
	};
}
