package com.telnonor.client.interfaces.dtos;

/**
 * 其他用户信息 (user.svc/get): the same JSON as UserDto.
 */
public class OtherUserDto extends UserDto {
}
