/*
 * Builds event messages as XML text. createEvent makes an M element of type Event whose E child
 * carries the event ID, the current time in seconds, the ignore flag and Notify level. Src, Res
 * and Desc children are added through XMLHelper. An optional generator may then add to E before
 * the tree is serialized.
 */
package com.melraro.android.library;

public class MPUSDK {
	public enum SPType
	{
		/*! 前端设备*/
		PU(201),
		;
		private int value;
		SPType(int value)
		{
			this.value = value;
		}
		/*! 获取实际值*/
		public int getValue()
		{
			return value;
		}
		
	}
	public enum EventLevel
	{
		Notify,		
		Alarm,
		Fault,
	}
	
	static public interface MSGGenerator
	{
		/**
		 * 当创建消息时被调用	
		 * @param desc 消息描述标签，不可为空
		 */
		void onCreateMSG(org.w3c.dom.Element desc);
	}
	
	public static String createEvent(String eventID, int ignore, String module_ID , String itemType, int item, String item_Name, MSGGenerator generator, Object...descs)
	{
		try{
			
			org.w3c.dom.Element m = XMLHelper.createElement(null, "M","Type", "Event");

			org.w3c.dom.Element e = XMLHelper.createElement(m,	 "E"
					, "ID", eventID
					, "Time", System.currentTimeMillis()/1000
					, "Ignore", ignore
					,"Level", "Notify"
					);
			
			XMLHelper.createElement(
					XMLHelper.createElement(e, "Src", "Type", SPType.PU.getValue(), "ID", module_ID)
					,"Res", "Type", itemType, "Idx", item, "Name", item_Name, "Desc", ""
					);
			XMLHelper.createElement(e, "Desc", descs);
			
			if(generator == null)
				return XMLHelper.node2string(m);
			
			// An exception from the generator is printed and ignored, so the message is still
			// returned with whatever the generator added before it failed.
			try{
				generator.onCreateMSG(e);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return XMLHelper.node2string(m);
		}
		catch(Exception ex){
			// Any failure while building or serializing reaches the caller as an
			// IllegalArgumentException that wraps the cause.
			throw new IllegalArgumentException( ex);
		}
	}	
}
