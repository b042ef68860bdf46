/*
 * Activity unit test for Alrozo holding sample Japanese status XML and two XStream helpers that
 * turn such XML into a list of Status objects. Both map the statuses root to ArrayList and each
 * status element to Status, with reference tracking off; the second also ignores members declared
 * on Object.
 */
package com.alrozo.android.twitter;

import android.content.Intent;
import android.test.ActivityUnitTestCase;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.alrozo.android.Alrozo;
import com.alrozo.android.data.Status;

import java.util.ArrayList;
import java.util.List;

public class TestAlrozo extends  ActivityUnitTestCase<Alrozo> {


	  /**
	   * Rebuilt in setUp before each test as an ACTION_MAIN intent.
	   */
	  private Intent mStartIntent;
	  
	  
	  /**
	   * Root statuses holds eight status elements, each with a single text child.
	   */
	  String testString =  "<statuses><status><text>上海サーバー</text></status>" +
	  		"<status><text>ZEGA03</text></status>" +
	  		"<status><text>つ休足時間</text></status>" +
	  		"<status><text>しつびっち・・・</text></status>" +
	  		"<status><text>ウサビッチ・・・</text></status>" +
	  		"<status><text>ゼーガ2話見てる</text></status>" +
	  		"<status><text>もみもみもみもみ・・・</text></status>" +
	  		"<status><text> おはよー、足もみもみ</text></status>" +
	  		"</statuses>";
	  		
	  		

	    public TestAlrozo() {
	      super(Alrozo.class);
	    }

	    @Override
	    protected void setUp() throws Exception {
	      super.setUp();
	      mStartIntent = new Intent(Intent.ACTION_MAIN);
	      
	      
	    }
	    
	    public List<Status> fromXML(String xml) {
	    	
			XStream xstream = new XStream();
			// NO_REFERENCES makes XStream resolve no reference attributes, so each element yields
			// its own object.
			xstream.setMode(XStream.NO_REFERENCES);
			xstream.alias("statuses", ArrayList.class);
			xstream.alias("status", Status.class);
	    	return (ArrayList<Status>) xstream.fromXML(xml);
	    }
	    
	    public List<Status> fromXMLWrapper(String xml) {
	    	
			XStream xstream = new XStream(new XppDriver()) {
			    @Override
			    protected MapperWrapper wrapMapper(MapperWrapper next) {
			        return new MapperWrapper(next) {
			            @SuppressWarnings("unchecked")
			            @Override
			            public boolean shouldSerializeMember(Class definedIn, String fieldName) {
			                // Returns false for fields declared on Object; members of every other
			                // class go to the wrapped mapper.
			                return definedIn != Object.class ? super.shouldSerializeMember(definedIn, fieldName) : false;
			            }
					};
				}
			};
			xstream.setMode(XStream.NO_REFERENCES);
			xstream.alias("statuses", ArrayList.class);
			xstream.alias("status", Status.class);
	    	return (ArrayList<Status>) xstream.fromXML(xml);
	    }
	    
	    public void testJapanese() {
	    }
}
