package localproxy2;

/**
 * Holds only the audio and video file endings, in one shared instance.
 */
public class Constants {

	private static final Constants instance=new Constants();

	//file-name endings of audio and video files, which are not proxied
	private final String audioVideoFormats[]={".mp3", ".mp4", ".m4a", ".m4v", ".webm", ".ogg", ".oga", ".ogv",
			".wav", ".flac", ".aac", ".wma", ".wmv", ".flv", ".avi", ".mov", ".mkv", ".mpg", ".mpeg", ".3gp"};

	private Constants(){
	}

	public static Constants getInstance(){
		return instance;
	}

	/**
	 * Returns the array itself, not a copy, so a change by any caller alters the list for all.
	 */
	public String[] getAudioVideoFormats(){
		return audioVideoFormats;
	}
}
