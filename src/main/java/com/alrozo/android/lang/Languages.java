package com.alrozo.android.lang;

public class Languages {
	
	/**
	 * getLanguages returns the codes in this same order, and callers map positions between the two
	 * arrays.
	 */
	private static String[] languages = {
		"en/English", "ar/Arabic", "bg/Bulgarian", "zh-CN/Chinese",
		"zh-TW/Chinese", "ca/Catalan", "hr/Croatian", "cs/Czech",
		"da/Danish", "nl/Dutch", "fi/Finnish", "fr/French",
		"de/German", "el/Greek", "he/Hebrew", "hi/Hindi",
		"id/Indonesian", "it/Italian", "ja/Japanese", "ko/Korean",
		"lv/Latvian", "lt/Lithuanian", "no/Norwegian", "pl/Polish",
		"pt/Portuguese", "ro/Romanian", "ru/Russian", "es/Spanish",
		"sr/Serbian", "sk/Slovak", "sl/Slovenian", "sv/Swedish",
		"uk/Ukrainian", "vi/Vietnamese"};

	//Takes a 2 letter language code  or 5 letter language code for Chinese and returns a language string in XX/YYYY format
	//XX = 2 letter code
	//YYYY language string
	//It returns "--/none" if no matches are found.
	public static String getLanguageString(String language){
		for(String lang : languages){
			if("dont".equals(language))	return "(do not translate)";
			// Chinese entries compare all 5 characters, so "zh-tw" matches "zh-TW/Chinese". A bare
			// "zh" also matches the first Chinese entry through its 2-letter prefix. A null input
			// matches nothing.
			if(("zh".equals(lang.substring(0,2)) && lang.substring(0,5).equalsIgnoreCase(language))
				|| (lang.substring(0,2).equalsIgnoreCase(language))){
				return lang;		
			}
		}
		return "--/none";
	}
	
	//returns the language codes
	public static String[] getLanguages(){
		String[] lang = new String[Languages.languages.length];
		for(int x=0; x < Languages.languages.length; x++){
			lang[x] = getLanguageFromString(Languages.languages[x]);
		}
		return lang;
	}
	
	/**
	 * The input needs at least 2 characters, or 5 when it contains "zh-". "dont" passes through
	 * unchanged.
	 */
	public static String getLanguageFromString(String lang){
		if("dont".equals(lang)) return "dont";
		return lang.contains("zh-") ? lang.substring(0,5) : lang.substring(0,2);
		
	}
	
	//returns the language strings in XX/YYYY format
	public static String[] getLanguageStrings(){
		// This returns the shared array itself, so a caller's writes change it for every user.
		return languages;
	}

}
