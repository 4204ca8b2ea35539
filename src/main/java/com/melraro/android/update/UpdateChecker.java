/*
 * Asks a SOAP web service for the newest version of an app and hands the answer back through
 * arrays supplied by the caller. checkUpdate stamps the current time and calls buildRequest to
 * build a Request XML string with the AppID in MsgBody. sendRequest wraps that string in a SOAP
 * 1.1 call and returns the reply text. The reply is then parsed with XmlUtils. The static msgSeq
 * counter is shared by every call and gives each request its sequence number.
 */
package com.melraro.android.update;

import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UpdateChecker {

	public static String serverUrl = "";
	/**
	 * Starts at 1, and checkUpdate post-increments it once per call, so the first request carries
	 * 1 and the second carries 2.
	 */
	private static int msgSeq = 1;

	/**
	 * Children are appended in a fixed order: Version, MsgType, MsgSeq, TimeStamp, then MsgBody.
	 * Body entries follow the HashMap's iteration order, not insertion order, and each value must
	 * be non-null because toString is called on it.
	 */
	private static String buildRequest(String version, String msgType, int msgSeq, String timeStamp, Map<String, Object> params)  throws ParserConfigurationException
	{
		Element root = XmlUtils.createElement(null, "Request");
		
		Element versionEl = XmlUtils.createElement(root, "Version");
		XmlUtils.appendText(versionEl, version);
		
		Element msgTypeEl = XmlUtils.createElement(root, "MsgType");
		XmlUtils.appendText(msgTypeEl, msgType);
		
		Element msgSeqEl = XmlUtils.createElement(root, "MsgSeq");
		XmlUtils.appendText(msgSeqEl, String.valueOf(msgSeq));
		
		Element timeStampEl = XmlUtils.createElement(root, "TimeStamp");	
		XmlUtils.appendText(timeStampEl, timeStamp);
		
		Element msgBodyEl = XmlUtils.createElement(root, "MsgBody");

		for( Map.Entry<String, Object> entry : params.entrySet())
		{
			Element el = XmlUtils.createElement(msgBodyEl, entry.getKey());
			XmlUtils.appendText(el, entry.getValue().toString());
		}
		

		return XmlUtils.nodeToString(root);
	}
	
	/**
	 * Returns 0 with the reply text in respData[0], or 9001 if anything throws. That includes the
	 * cast when the reply is not a SoapPrimitive, and respData[0] is left unchanged in that case.
	 */
	private static int sendRequest(String url, String data, String[] respData)
	{
		Log.i("UPDATE", data);
		String NAMESPACE = "http://tempuri.org/WSService/";//枚举名字空间 
		String METHOD_NAME = "getRequest";//枚举函数名 
		String SOAP_ACTION = NAMESPACE + METHOD_NAME;  
		
        SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
        rpc.addProperty("request", data);

        SoapSerializationEnvelope enveloper = new SoapSerializationEnvelope(
        		SoapEnvelope.VER11);
		enveloper.bodyOut = rpc;
		// Turns on ksoap2's .NET compatibility mode, which changes how the request property is
		// encoded.
		enveloper.dotNet = true;
		enveloper.setOutputSoapObject(rpc);

		HttpTransportSE httpTransportSE = new HttpTransportSE(url);  
		// Keeps the raw request and response text so the catch block can log requestDump and
		// responseDump.
		httpTransportSE.debug = true; // 使用调试功能  
		
		try {
			httpTransportSE.call(SOAP_ACTION, enveloper);
			
			final SoapPrimitive response = (SoapPrimitive)enveloper.getResponse() ;
			
			respData[0] = response.toString();
			Log.i("UPDATE", respData[0]);			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("UPDATE", "" + httpTransportSE.requestDump);
			Log.e("UPDATE", "" + httpTransportSE.responseDump);
			return 9001;
		}
		
		return 0;
	}
	
	/**
	 * outVersion needs at least three slots (newest version, least version, description) and
	 * outUrl needs one. Outputs whose tags are missing keep their previous values. Returns 0,
	 * sendRequest's 9001, or the server's non-200 Result.
	 */
	public static int checkUpdate(String url, String appId, String[] outVersion, String[] outUrl) throws IOException, ParserConfigurationException, SAXException
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date curDate = new java.util.Date();   
		
		String timeStamp = fmt.format(curDate);
		
		Map<String, Object> msgContent = new HashMap<String, Object>();
		msgContent.put("AppID", appId);
		
		String reqData = buildRequest("1.0", "QUERY_APP_NEWEST_VER", msgSeq++, timeStamp, msgContent);
		
		String[] rspData = new String[1];
		int ret = sendRequest(url, reqData, rspData);
		
		if(ret != 0)
		{
			return ret;
		}

		Element root = XmlUtils.parseXml(rspData[0]);
		
		Element child = XmlUtils.firstChildElement(root);
		
		// The first pass looks only for Result. A Result of 404 returns 404 at once, 200 ends the
		// scan, and a reply with no Result goes on as success. Non-numeric text throws
		// NumberFormatException.
		while(child != null)
		{
			if(child.getTagName().equals("Result"))
			{
				int result = Integer.parseInt(child.getTextContent());
				if(result != 200)
				{
					return result;
				}
				break;
			}
			
			child = XmlUtils.nextSiblingElement(child);
		}
		
		// The second pass restarts at the root and reuses child to step into the first MsgBody.
		// The break after the inner loop stops the outer loop from continuing from a null child.
		child = XmlUtils.firstChildElement(root);
		
		while(child != null)
		{
			if(child.getTagName().equals("MsgBody"))
			{
				child = XmlUtils.firstChildElement(child);
				
				while(child != null){
					if(child.getTagName().equals("Ver"))
					{
						outVersion[0] = child.getTextContent();
					}else if(child.getTagName().equals("URL")){
						outUrl[0] = child.getTextContent();
					}else if(child.getTagName().equals("LeastVer")){
						outVersion[1] = child.getTextContent();
					}else if(child.getTagName().equals("Desc")){
						outVersion[2] = child.getTextContent();
					}
					
					child = XmlUtils.nextSiblingElement(child);
				}
				
				break;
			}
			
			child = XmlUtils.nextSiblingElement(child);
		}
		
		return ret;
	}
}
