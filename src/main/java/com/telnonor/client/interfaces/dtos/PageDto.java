package com.telnonor.client.interfaces.dtos;

/**
 * 分页返回的公共部分; the client reads only the subclasses' content.
 */
public class PageDto {
	//pageindex	[页码]		整型数字,起始页从1开始
	private int pageindex;
	//pagesize	[每页条数]		整型数字
	private int pagesize;
}
