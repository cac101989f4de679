/*
 * Plain holder for one order row shown by ContactAdapter: serial, status, date, id and image URL
 * as strings, plus raw image bytes. The string fields start as empty strings, so their getters
 * return non-null values until a setter is given null.
 */
package FenveTia;

public class Contact
{
	private byte[] order_img = null;
	private String order_id = "";
	private String order_sn = "";
	private String order_st = "";
	private String order_date = "";
	
	private String imgUrl = "";
	
	/**
	 * Returns the bytes stored by setOrderImg, which is null until that setter is called.
	 */
	public byte[] getImageView()
	{
		return order_img;
	}
	
	public String getOrderId()
	{
		return this.order_id;
	}
	
	public String getOrderSn()
	{
		return this.order_sn;
	}
	
	public String getOrderSt()
	{
		return this.order_st;
	}
	
	public String getOrderDate()
	{
		return this.order_date;
	}
	
	public String getImgUrl()
	{
		return this.imgUrl;
	}
	
	public void setOrderImg( byte[] v)
	{
		this.order_img = v;
	}
	
	public void setOrderId( String id )
	{
		this.order_id = id;
	}
	
	public void setOrderSn( String sn )
	{
		this.order_sn = sn;
	}
	
	public void setOrderSt( String st )
	{
		this.order_st = st;
	}
	
	public void setImgUrl( String url )
	{
		this.imgUrl = url;
	}
	
	public void setOrderDate( String date )
	{
		this.order_date = date;
	}
}
