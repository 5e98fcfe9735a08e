/*
 * Reads an XML string with dom4j and, for each slash-separated path of element names, walks down
 * from the root element one child at a time to fetch that element's text. Results come back in an
 * array aligned with the input paths, with null where a path does not resolve, and the whole
 * result is null if parsing fails. main runs the lookup once on a built-in SOAP sample and prints
 * both values.
 */
package org.draletro.xml;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Xml解析类，通过findText方法获取xml中指定节点的值
 * 输入<br>
 * 1.xml 原始xml文档 <br>
 * 2.校验的节点的xpath 
 * 输出<br>
 * 1.返回值：节点的值 <br>
 * 用法 String[] checkPath = new String[2]; checkPath[0] = "Body/UNI_BSS/UNI_HEAD/RESPONSE/RSP_CODE"; checkPath[1] = "Body/UNI_BSS/UNI_HEAD/RESPONSE/RSP_DESC"; 
 *String[] values=findText(respXml, checkPath);
 *values[0]即为 RSP_CODE的值
 *values[1]即为RSP_DESC的值
 */
public final class XMlParseUtil
{
    public static void main(String[] args)
        throws Exception
    {
        
        String[] checkPath = new String[2];
        checkPath[0] = "Body/UNI_BSS/UNI_HEAD/RESPONSE/RSP_CODE";
        checkPath[1] = "Body/UNI_BSS/UNI_HEAD/RESPONSE/RSP_DESC";
        // Both paths begin below the root, since the root element itself is never named in a path.
        String values[] = findText(sampleXml, checkPath);
        System.out.println(values[0]);
        System.out.println(values[1]);

    }
    
    static String sampleXml = 
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        +"<soapenv:Header><Esb><Route><Time>2014-08-29 18:01:17</Time>"
        +"<EsbId>18f74a740928709205749a1df47901c3</EsbId></Route>"
        +"</Esb></soapenv:Header><soapenv:Body><UNI_BSS>"
        +"<UNI_HEAD><TRAN_ID>1409306437943</TRAN_ID>"
        +"<ORIG_DOMAIN>FOUR_UNI</ORIG_DOMAIN>"
        +"<SERVICE_NAME>openBackFlow</SERVICE_NAME>"
        +"<ACTION_CODE>1</ACTION_CODE>"
        +"<RESPONSE><RSP_CODE>00021</RSP_CODE><RSP_DESC>用户已经存在套餐</RSP_DESC>"
        + "</RESPONSE></UNI_HEAD><UNI_BODY></UNI_BODY></UNI_BSS></soapenv:Body></soapenv:Envelope>";
    
  
    
    /**
     * 获取xml中xpath路径指定节点的值
     * @param xml 原始xml文档
     * @param xpath 从根节点开始、以/分隔的节点路径
     * @return 各路径对应节点的值，解析失败时返回null
     */
    public static String[] findText(String xml, String[] xpath)
    {
        Document doc;
        try
        {
            // 禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            // If the parser does not support this feature, setFeature throws SAXException, which
            // leads to the null return.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(new StringReader(xml));
            
            Element rootElement = doc.getRootElement();
            
            // 需要查找的节点的值
            String[] value = new String[xpath.length];
            // 用于下标递增
            int v = 0;
            
            for (String path : xpath)
            {
                // Each path restarts at the root; e.g. "Body/UNI_BSS/UNI_HEAD/RESPONSE/RSP_CODE"
                // splits into five names and takes five steps down.
                Element next = rootElement;
                // 根据/拆分为开始为rootElement的各个节点的名称
                String[] allNode = path.split("/");
                for (String node : allNode)
                {
                    
                    // Only the first child with that name is followed, so repeated siblings after
                    // it are never reached.
                    next = next.element(node);
                    // 到这一步，已经无法找到节点，说明节点不存在，退出循环
                    if (null == next)
                    {
                        break;
                    }
                    
                }
                
                // 如果查询到节点则取值
                if (null != next)
                {
                    value[v] = next.getText();
                }
                // Incremented even on a miss so that value[i] always answers xpath[i].
                v++;
            }
            return value;
        }
        catch (DocumentException e)
        {
        
            e.printStackTrace();
        }
        catch (SAXException e)
        {
        
            e.printStackTrace();
        }
        
        // Reached only after a parse failure; callers must tell this null apart from a null entry
        // inside a returned array.
        return null;
        
    }
    
    
}
