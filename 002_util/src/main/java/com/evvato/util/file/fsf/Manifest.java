/*
 * Builds a list of file entries ordered by type group (xma, xml, ttf, ttc, png, jpg, wav, mp3,
 * then everything else), sorting each group by name while ignoring case. toString writes one
 * size|high|low|name line per entry, ending in CRLF, which is the format DateHelper.decode reads
 * back.
 */
package com.evvato.util.file.fsf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Manifest implements Serializable
{
	/**
	 * Always CRLF whatever the platform, unlike FSFBlock.EOL.
	 */
	public static final String EOL = "\r\n";
	public static final String DELIM = "|";
	private static final long serialVersionUID = 6830187342245860465L;

	private List<ManifestEntry> entries;

	public Manifest(Collection<EntryBlock> entryBlocks)
	{
		entries = new ArrayList<ManifestEntry>(entryBlocks.size());

		List<ManifestEntry> xmaList = new ArrayList<ManifestEntry>();
		List<ManifestEntry> xmlList = new ArrayList<ManifestEntry>();
		List<ManifestEntry> ttfList = new ArrayList<ManifestEntry>();
		List<ManifestEntry> ttcList = new ArrayList<ManifestEntry>();
		List<ManifestEntry> pngList = new ArrayList<ManifestEntry>();
		List<ManifestEntry> jpgList = new ArrayList<ManifestEntry>();
		List<ManifestEntry> wavList = new ArrayList<ManifestEntry>();
		List<ManifestEntry> mp3List = new ArrayList<ManifestEntry>();
		List<ManifestEntry> miscList = new ArrayList<ManifestEntry>();

		ManifestEntry entry;
		String filename;

		for (EntryBlock eb : entryBlocks)
		{
			// Each ManifestEntry applies the manifest DST adjustment to the modified time as it is
			// built.
			entry = new ManifestEntry(eb.getFilePath(), eb.getTimeModified(), eb.getSizeBytes());
			filename = entry.getFileName();

			// Only all-lowercase or all-uppercase extensions match, so a name like a.Xml falls
			// through to the misc group.
			if (filename.endsWith(".xma") || filename.endsWith(".XMA"))
			{
				xmaList.add(entry);
			}
			else if (filename.endsWith(".xml") || filename.endsWith(".XML"))
			{
				xmlList.add(entry);
			}
			else if (filename.endsWith(".ttf") || filename.endsWith(".TTF"))
			{
				ttfList.add(entry);
			}
			else if (filename.endsWith(".ttc") || filename.endsWith(".TTC"))
			{
				ttcList.add(entry);
			}
			else if (filename.endsWith(".png") || filename.endsWith(".PNG"))
			{
				pngList.add(entry);
			}
			else if (filename.endsWith(".jpg") || filename.endsWith(".JPG"))
			{
				jpgList.add(entry);
			}
			else if (filename.endsWith(".wav") || filename.endsWith(".WAV"))
			{
				wavList.add(entry);
			}
			else if (filename.endsWith(".mp3") || filename.endsWith(".MP3"))
			{
				mp3List.add(entry);
			}
			else
			{
				miscList.add(entry);
			}
		}

		// Each group is sorted before it is appended, so the groups keep their fixed order while
		// names inside each group are ordered.
		Collections.sort(xmaList);
		entries.addAll(xmaList);

		Collections.sort(xmlList);
		entries.addAll(xmlList);

		Collections.sort(ttfList);
		entries.addAll(ttfList);

		Collections.sort(ttcList);
		entries.addAll(ttcList);

		Collections.sort(pngList);
		entries.addAll(pngList);

		Collections.sort(jpgList);
		entries.addAll(jpgList);

		Collections.sort(wavList);
		entries.addAll(wavList);

		Collections.sort(mp3List);
		entries.addAll(mp3List);

		Collections.sort(miscList);
		entries.addAll(miscList);
	}

	public List<ManifestEntry> getManifestEntries()
	{
		// Read-only view; any attempt to change it throws UnsupportedOperationException.
		return Collections.unmodifiableList(entries);
	}

	public String toString()
	{
		// The capacity is only an estimate of 200 characters per line, and the builder grows as
		// needed.
		StringBuilder sb = new StringBuilder(entries.size() * 200);

		for (ManifestEntry e : entries)
		{
			sb.append(e.getSize()).append(DELIM);
			// For example, a 1024-byte file produces 1024|high|low|name, where high and low print
			// as unsigned decimal numbers.
			sb.append(e.getTimeModifiedHigh()).append(DELIM);
			sb.append(e.getTimeModifiedLow()).append(DELIM);
			sb.append(e.getFileName()).append(EOL);
		}

		return sb.toString();
	}
}
