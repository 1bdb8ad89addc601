/*
 * Lists four language names in a ListView using the platform's simple one-line item layout.
 * Tapping or long-pressing an item only shows a short toast with its position.
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import java.util.Arrays;
import java.util.List;

public class SettingLanguageActivity extends ActivityRoot
{
	private ListView languageListView;
	private ArrayAdapter languageAdapter;
	/**
	 * Fixed-size list from Arrays.asList; an item's position equals its index here, e.g. position
	 * 3 is "English".
	 */
	private List languages;

	private void onItemClicked(AdapterView<?> parent, View view, int position, long id)
	{
		Toast.makeText(SettingLanguageActivity.this, "你点击了" +position, Toast.LENGTH_SHORT).show();
	}

	private boolean onItemLongClicked(AdapterView<?> parent, View view, int position, long id)
	{
		Toast.makeText(SettingLanguageActivity.this, "你长按了" + position, Toast.LENGTH_SHORT).show();
		// Returning true consumes the long press, so the normal click toast does not also fire.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.titleBarId = R.id.main_setting_language_listBar;
		setContentView(R.layout.main_setting_language_list);
		this.setTitle(R.string.main_more_setting_language);
		languageListView = (ListView) findViewById (R.id.main_setting_languageLv);

		//可选语言列表
		languages = Arrays.asList("简体中文", "繁體中文（香港）", "繁體中文（臺灣）", "English");
		//向ArrayAdapter中传递参数
		languageAdapter = new ArrayAdapter<>(SettingLanguageActivity.this, android.R.layout.simple_list_item_1, languages);
		//通过setAdapter实现数据的绑定
		languageListView.setAdapter(languageAdapter);

		//条目的点击事件
		languageListView.setOnItemClickListener((parent, view, position, id) -> this.onItemClicked(parent, view, position, id));
		//条目的长点击事件
		languageListView.setOnItemLongClickListener((parent, view, position, id) -> this.onItemLongClicked(parent, view, position, id));
	}
}
