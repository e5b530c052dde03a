/*
 * Parses JSON into the content model through ItvList and ItvJSONParser, and checks parental
 * control built from a follow-up reply. The first test traces how a list picks each element's
 * class from contentType, and which keys reach the getters. The second sets up the session, the
 * ParentalControlManager and four items, then switches the lock off and on. The manager lives in
 * the app's static registry, so it is released after each test.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvShowItemObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The content model as the managers build it from the edge's JSON, and parental control
 * as the follow-up creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

	/**
	 * Without this, the next test would find the manager still registered.
	 */
	@After
	public void dropManagers() {
		ItvFusionApp.release(ParentalControlManager.class);
	}

	/**
	 * A live TV search result list (each element built by the class its contentType names), then
	 * details built by the type's default class, as VodDataManager.getDetails builds them.
	 */
	@Test
	public void searchListDispatchesByTypeAndReadsTheKeys() throws Exception {
		// org.json's parser accepts single-quoted strings, which keeps the literals readable.
		ItvList<CommonInfo> found = new ItvList<CommonInfo>().parseFromJSONArray(new JSONArray("["
				+ "{'uri':'/tv/channel/7','contentType':'TV_CHANNEL','title':'Harbour One','channelId':7,'channelNumber':'7','callSign':'HB1'},"
				+ "{'uri':'/tv/program/1','contentType':'TV_SCHEDULE','channelId':7,'startDateTime':1000000,'endDateTime':4600000,'duration':5},"
				+ "{'uri':'/tv/show/1','contentType':'SHOW','images':[{'usage':'BROWSE','prefix':'http://img','suffix':'s.png','direct':true}]},"
				+ "{'uri':'/tv/episode/1','contentType':'EPISODE','availableSources':['LIVE_TV','TELETEXT']},"
				+ "{'uri':'/other','contentType':'WIDGET'}]"));
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (CommonInfo item : found) {
			classes.add(item.getClass());
		}
		// The episode naming an unknown source is left out.
		assertEquals(List.of(ItvChannelObject.class, ItvProgramObject.class, ItvTvShowItemObject.class, ItvCommonObject.class), classes);
		ItvChannelObject channel = (ItvChannelObject) found.get(0);
		assertEquals("Harbour One 7 7 HB1", channel.getTitle() + " " + channel.getChannelId() + " " + channel.getChannelNumber() + " " + channel.getCallSign());
		ItvProgramObject program = (ItvProgramObject) found.get(1);
		// Duration comes from the times, not from the duration key: 4 600 000 − 1 000 000 ms = 3
		// 600 000 ms = 3600 s, while the key said 5.
		assertEquals(3600, program.getDuration());
		assertEquals(7, program.getChannelId());
		// The image is looked up by its usage, and its direct flag is read from the JSON.
		assertTrue(found.get(2).getImage(ImageUsage.BROWSE).direct);
		// Index 3 is the WIDGET element: an unknown contentType still yields an ItvCommonObject,
		// with type GENERIC.
		assertEquals(ItvObjectType.GENERIC, found.get(3).getType());

		// Parsed through the type's default class rather than through a list, a TV_SCHEDULE object
		// is still an ItvTvAssetObject.
		assertTrue(ItvJSONParser.parse(program.getType().getDefaultClass(), new JSONObject("{'contentType':'TV_SCHEDULE','endDateTime':1}")) instanceof ItvTvAssetObject);
		ItvVodAssetObject asset = (ItvVodAssetObject) ItvJSONParser.parse(ItvObjectType.valueOf("ASSET").getDefaultClass(),
				new JSONObject("{'uri':'/vod/asset/101','contentType':'ASSET','price':2.5,'playableId':101}"));
		// Delta 0: 2.5 is exact in binary, so the parsed double must equal it.
		assertEquals(2.5, asset.getPrice(), 0);
		assertEquals(101, asset.getPlayableId());
	}

	/**
	 * Parental data of the follow-up (allowed ratings G and PG, unrated refused): while locked only
	 * the PG item passes; a wrong PIN keeps it locked, the master PIN lets everything through.
	 */
	@Test
	public void parentalControlRefusesUntilUnlockedWithTheMasterPin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SessionDataManager session = SessionDataManager.newInstance(app, "127.0.0.1", "1", false, R.raw.edgekeystore);
		// The follow-up reply is fed to onFollowCompleted directly, so no login request is part of
		// this test.
		session.onFollowCompleted(new JSONObject("{'followUp':{'userData':{'accountId':'1001','parentalControlDefault':true,"
				+ "'parentalData':{'allowedRatings':['G','PG'],'notRatedAllowed':false}}}}"));
		// as ItvEdgeManager.followLogin and UsersDataManager.setUnlockString do
		ParentalControlManager.instantiate(session.isDefaultParentalControl(), session.getParentalData(), (ItvFusionApp) app);
		// Set before any unlock is tried; an unlock with this PIN is the one expected to succeed.
		session.setMasterPassword("1234");
		ItvList<ItvCommonObject> items = new ItvList<ItvCommonObject>().parseFromJSONArray(new JSONArray("["
				+ "{'uri':'/a','rating':'PG','restricted':true},{'uri':'/b','rating':'R'},{'uri':'/c'},{'uri':'/d','rating':'PG'}]"),
				ItvCommonObject.class);
		ParentalControlManager parental = ItvFusionApp.getInstance(ParentalControlManager.class);

		// While locked, /a is PG but flagged restricted, /b is rated R, which is not allowed, and
		// /c has no rating while unrated items are refused. That leaves only /d.
		assertEquals(List.of(items.get(3)), items.getAllNonRestricted());
		// A wrong PIN returns false and changes nothing.
		assertFalse(parental.unlock("0000"));
		assertEquals(List.of(items.get(3)), items.getAllNonRestricted());
		assertTrue(parental.unlock("1234"));
		// Once unlocked, all four items pass, in their original order.
		assertEquals(items, items.getAllNonRestricted());
		parental.lock();
		// Locking again leaves the JSON's restricted flag set on the item.
		assertTrue(items.get(0).isRestricted());
	}
}
