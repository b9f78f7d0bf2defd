/*
 * Serializable photo reference holding a single url string, built either empty or from a url.
 */
package com.telnonor.client.interfaces.dtos;

import java.io.Serializable;

public class PhotoDto implements Serializable{
	//url	[图片url]
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    public PhotoDto(String url) {
        this.url = url;
    }

    public PhotoDto() {
    }

    @Override
    public String toString() {
        return "PhotoDto{" +
                "url='" + url + '\'' +
                '}';
    }

    /**
     * Two photos are equal exactly when their url strings match, and hashCode uses that same
     * string, so a set keeps one entry per distinct url.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PhotoDto && url.equals(((PhotoDto) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
