/*
 * Request carrying only the channel an item was shared through, as a string.
 */
package com.telnonor.client.interfaces.dtos;

public class AddShareDto {
	//whither	[分享出去的途径]_	[非空]	        微信朋友圈,str
	private String whither;

	public String getWhither() {
		return whither;
	}

	public void setWhither(String whither) {
		this.whither = whither;
	}
}
