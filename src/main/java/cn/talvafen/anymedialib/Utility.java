/*
 * Exposes two native MP4 operations from the medialive library; each public method passes its
 * arguments straight through and returns the native result.
 */
package cn.talvafen.anymedialib;

/*
 * Utility for medialive
 */
public class Utility {
	
	public int streamMp4(String sourcePath, String targetPath) {
		
		return Mp4Stream(sourcePath, targetPath);
	}

	public int remuxMp4(String path, int direction) {
		
		return Mp4Remuxer(path, direction);
	}
	
	native int Mp4Stream(String source, String target);
	
	native int Mp4Remuxer(String path, int direction);
	
	static
	{
		System.loadLibrary("medialive");
	}
}
