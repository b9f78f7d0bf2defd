/*
 * Resets the local chat database to fixed sample data: it clears the contact table and adds four
 * users, then clears the message table and adds two text messages and one voice message, all
 * through DAOs from SBDDAOFactory.
 */
package com.telnonor.client.test;

import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.model.database.ChatContactDAO;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;

public class TestImDatabase {
	
	public static void runTestData() {
		ChatContactDAO dao = SBDDAOFactory.getDAO(ChatContactDAO.class);
		
		// Clearing first keeps repeated runs from piling up duplicate rows.
		dao.deleteAll();

		UserDto U5 = new UserDto();
		U5.setId("0");
		U5.setNickname("系统");
		U5.setHeadphoto(" http://www.app.example/Content/images/logo.png");
		U5.setAge("80后");
		dao.add(U5);
		
		UserDto U1 = new UserDto();
		U1.setId("123456789");
		U1.setNickname("七百虎");
		U1.setHeadphoto("http://img.example/avatar/1.jpg");
		U1.setAge("90后");
		dao.add(U1);
		
		UserDto U2 = new UserDto();
		U2.setId("223456789");
		U2.setNickname("八百狼");
		U2.setHeadphoto("http://img.example/avatar/2.jpg");
		U2.setAge("90后");
		dao.add(U2);
		
		UserDto U3 = new UserDto();
		U3.setId("323456789");
		U3.setNickname("糊涂虫");
		U3.setHeadphoto("http://img.example/avatar/3.jpg");
		U3.setAge("70后");
		dao.add(U3);
		
		ChatContentDAO Cdao = SBDDAOFactory.getDAO(ChatContentDAO.class);
		
		Cdao.deleteAll();
		
		// Built with the no-argument constructor, so fromMe stays false and audioLengthText and
		// audioViewWidth stay unset until initAllField runs.
		ChatContent P2 = new ChatContent();
		P2.fromUid = "1008";
		P2.toUid = "223456789";
		P2.time = System.currentTimeMillis();
		P2.text = "你好，约个炮吧";
		P2.readed = true;
		P2.sendSuccess = false;
		P2.audioUrl = "";
		P2.audioLength = 0;
		P2.isAudioType = false;
		Cdao.add(P2);
		
		ChatContent P3 = new ChatContent();
		P3.fromUid = "123456789";
		P3.toUid = "1008";
		P3.time = System.currentTimeMillis();
		P3.text = "好啊，来啊";
		P3.readed = true;
		P3.sendSuccess = true;
		P3.audioUrl = "";
		P3.audioLength = 0;
		P3.isAudioType = false;
		Cdao.add(P3);
		
		ChatContent P6 = new ChatContent();
		P6.fromUid = "323456789";
		P6.toUid = "1008";
		P6.time = System.currentTimeMillis();
		P6.text = "";
		P6.readed = false;
		P6.sendSuccess = true;
		// The voice sample puts a local file path in audioUrl and a 30 second length, which would
		// show as 30'' with a bar twice the minimum width.
		P6.audioUrl = "/sdcard/android/data/com.telnonor.client/im/audio/12344453233.3gp";
		P6.audioLength = 30;
		P6.isAudioType = true;
		Cdao.add(P6);
	}
}
