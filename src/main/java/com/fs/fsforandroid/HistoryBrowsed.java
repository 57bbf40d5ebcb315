/*
 * Keeps a most-recent-first list of computer IDs, one per line, in a text file under the app's
 * folder on external storage. Add puts the given ID on top, then up to 20 earlier IDs with any
 * copy of the given ID removed, and rewrites the file. Load reads back up to 20 lines. Both give
 * up quietly when storage reports removed or any exception occurs, returning false or null.
 */
package com.fs.fsforandroid;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class HistoryBrowsed {

	static private String fileName = "CurrentBrowsed.dat";

	public static boolean Add(String ComputerID)
	{
		boolean ans = false;
		try 
		{
			// Only the removed state is refused; any other storage state goes on to the file
			// operations.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File sdFile = null;
				sdFile = new File(Util.PathCombine(sdCardDir.getPath(),
						"Android/data/com.fs.fsforandroid/files"));
				if (!sdFile.exists()) {
					sdFile.mkdirs();
				}
				int amount = 20;
				String[] lines = new String[amount];
				sdFile = new File(Util.PathCombine(sdFile.getPath(), fileName));
				if(sdFile.exists())
				{
					BufferedReader br = new BufferedReader
							(new FileReader(sdFile.getAbsolutePath()));
					// Reads at most 20 kept IDs, so after rewriting the file holds up to 21 lines
					// including the new one.
					for(int i = 0; i < amount; ++i)
					{
						String line = br.readLine();
						if(line == null)
						{
							lines[i] = null;
							break;
						}
						line = line.trim();
						// A blank line ends the list; anything after it is dropped on rewrite.
						if(line.equals(""))
						{
							lines[i] = null;
							break;
						}
						// A copy of the new ID is skipped by stepping i back, so it takes no slot;
						// for stored lines B, A, C and ComputerID A, lines becomes B, C and the
						// file becomes A, B, C.
						if(line.equals(ComputerID))
						{
							--i;
							continue;
						}
						lines[i] = line;
					}
					br.close();
				}
				// FileWriter truncates the file, which is opened only after the reader is closed.
				BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile.getAbsolutePath()));
				bw.write(ComputerID + "\n");
				for(int i = 0; i < amount; ++i)
				{
					if(lines[i] != null)
					{
						bw.write(lines[i] + '\n');
					}
				}
				bw.close();
				ans = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ans;
	}
	
	public static String[] Load()
	{
		String[] ans = null;
		try 
		{
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File sdFile = null;
				sdFile = new File(Util.PathCombine(sdCardDir.getPath(),
						"Android/data/com.fs.fsforandroid/files"));
				if (!sdFile.exists()) {
					sdFile.mkdirs();
				}
				int amount = 20;
				ArrayList<String> lines = new ArrayList<String>(amount);
				sdFile = new File(Util.PathCombine(sdFile.getPath(), fileName));
				// Returns null when the file does not exist, but an empty array when it exists
				// with no lines.
				if(sdFile.exists())
				{
					BufferedReader br = new BufferedReader
							(new FileReader(sdFile.getAbsolutePath()));
					for(int i = 0; i < amount; ++i)
					{
						String line = br.readLine();
						if(line == null)
						{
							break;
						}
						if(line.trim().equals(""))
						{
							break;
						}
						// Lines are kept untrimmed here, while Add writes trimmed values.
						lines.add(line);
					}
					br.close();
					ans = new String[lines.size()];
					lines.toArray(ans);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ans;
	}
}
