/*
 * Plain holder for one delivery address: an id, a consignee, a mobile number and two address
 * strings, each with a getter and a setter. Fields start empty, so a getter returns null only
 * after its setter was given null.
 */
package PririNo;

public class AddrItem
{
	/**
	 * Read through getAddrId and written through setAddrId.
	 */
	private String addr_id = "";
	private String consignee = "";
	private String mobile = "";
	private String address = "";
	private String addr = "";

	public String getAddrId()
	{
		return this.addr_id;
	}

	public String getConsignee()
	{
		return this.consignee;
	}

	public String getMobile()
	{
		return this.mobile;
	}

	public String getAddress()
	{
		return this.address;
	}

	public String getAddr()
	{
		return this.addr;
	}

	public void setAddrId( String id )
	{
		this.addr_id = id;
	}

	public void setConsignee( String consignee )
	{
		this.consignee = consignee;
	}

	public void setMobile( String mobile )
	{
		this.mobile = mobile;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}

	public void setAddr( String addr )
	{
		this.addr = addr;
	}
}
