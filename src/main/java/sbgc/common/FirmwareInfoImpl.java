/*
 * Holds the description of one firmware release: its numeric version, catalogue id, title,
 * description, registration date, the paired GUI version and URL, and a bit set of flags. The
 * constructor passes the version and its display name from VersionImpl to the Sprav superclass.
 * toString prefers the title, falls back to that same version name, and appends markers for the
 * test and experimental bits.
 */
package sbgc.common;

import java.util.Date;

import sbgc.object.Sprav;
import sbgc.service.upgrade.VersionImpl;

public class FirmwareInfoImpl extends Sprav implements IFirmwareInfo
{
	/**
	 * Bit masks tested against flags; in this class only FLAG_TEST and FLAG_EXPERIMENTAL are read,
	 * by isBeta and isExperimental. For example, flags = 33 (1 | 32) sets both of them.
	 */
	public static final int 
		FLAG_TEST = 1, 
		FLAG_ENCODERS = 1 << 2, 
		FLAG_TRIAL = 1 << 3, 
		FLAG_LIMITED = 1 << 4, 
		FLAG_EXPERIMENTAL = 1 << 5;

	///////////////////////////////
	// Fields

	private int 
		version = -1, 
		gui_version = -1;

	private String 
		gui_url = null;

	private int versionId = -1;
	private String title = null;
	private String description = null;
	private Date regDate = null;
	private int flags = 0;

	//////////////////////////////////////////

	public FirmwareInfoImpl(int version, int versionId, String title, String description, Date regDate,
		int gui_version, String gui_url, int flags)
	{
		super(version, getVersionName(version));
		this.version = version;
		this.versionId = versionId;
		this.title = title;
		this.description = description;
		this.regDate = regDate;
		this.gui_version = gui_version;
		this.gui_url = gui_url;
		this.flags = flags;
	}

	public static String getVersionName(int ver)
	{
		return new VersionImpl(ver).toString();
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public int getVersion()
	{
		return version;
	}

	public int getGUIVersion()
	{
		return gui_version;
	}

	public String getGUIUrl()
	{
		return gui_url;
	}
	
	public void setVersionId(int versionId)
	{
		this.versionId = versionId;
	}

	public int getVersionId()
	{
		return versionId;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setRegDate(Date regDate)
	{
		this.regDate = regDate;
	}

	public Date getRegDate()
	{
		return regDate;
	}

	//////////////////////////////////////////
	
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		if (title != null)
			buf.append(title);
		else
			buf.append(FirmwareInfoImpl.getVersionName(version));
		// The markers are appended whether or not a title is set; with no title and flags 33 the
		// result is the version name followed by " [beta] [exp!]".
		if (isBeta())
			buf.append(" [beta]");
		if (isExperimental())
			buf.append(" [exp!]");
		return buf.toString();
	}
	
	//////////////////////////////////////////

	public boolean isBeta() { return (flags & FLAG_TEST) != 0; }
	
	public boolean isExperimental() { return (flags & FLAG_EXPERIMENTAL) != 0; }

	////////////////////////////////////////////
}
