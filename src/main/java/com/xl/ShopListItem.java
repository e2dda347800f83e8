package com.xl;

import java.io.Serializable;

/** One user of a list, handed to the next screen under the extra "info". */
public class ShopListItem implements Serializable {
	private static final long serialVersionUID = 1L;

	String id;
	String nick;
	int age;
	int sex;
	String headmd5;
	int grad;
	// The MyXl host that shows one's own page; it lives only in this process.
	transient MyXl myxl;

	public void setDatas(String id, String nick, int age, int sex, String headmd5, int grad) {
		this.id = id;
		this.nick = nick;
		this.age = age;
		this.sex = sex;
		this.headmd5 = headmd5;
		this.grad = grad;
	}

	public void setId(String id) {
		this.id = id;
	}
}
