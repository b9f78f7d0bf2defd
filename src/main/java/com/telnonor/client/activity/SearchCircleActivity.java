package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.PageRevelationCircleDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.log.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索圈子：按名称查找圈子，选中后以"circle"返回给调用方
 * <p>
 * 爆料、爆炸两个页面共用同一批圈子，故不按分类(classify)过滤
 * </p>
 */
public class SearchCircleActivity extends BaseActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "SearchCircleActivity";
	private static final int PAGE_SIZE = 20;

	private EditText mNameView;
	private ListView mCircleListView;
	private ArrayAdapter<String> mAdapter;
	private List<RevelationCircleDto> mCircles = new ArrayList<RevelationCircleDto>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_circle);
		mNameView = (EditText) getViewById(R.id.et_circle_name);
		mCircleListView = (ListView) getViewById(R.id.lv_circle);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		mCircleListView.setAdapter(mAdapter);
		mCircleListView.setOnItemClickListener(this);
		// 进入时先列出全部圈子
		search("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			search(mNameView.getText().toString().trim());
			break;
		default:
			break;
		}
	}

	private void search(String name) {
		showSpinningPopupWindow("正在搜索...");
		SbdClient.getCircles(this, "", name, "1", 1, PAGE_SIZE, new HttpResponseHandler<PageRevelationCircleDto>() {

			@Override
			public void onSuccess(PageRevelationCircleDto result) {
				dismissSpinningPopupWindow();
				mCircles.clear();
				mAdapter.clear();
				if (result.getContent() != null) {
					mCircles.addAll(result.getContent());
				}
				for (RevelationCircleDto circle : mCircles) {
					mAdapter.add(circle.getName());
				}
				if (mCircles.isEmpty()) {
					Toast.makeText(SearchCircleActivity.this, "没有找到相关圈子", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int code, String error) {
				dismissSpinningPopupWindow();
				L.e(TAG + "调用平台搜索圈子接口出错：code:" + code + ";error:" + error);
				Toast.makeText(SearchCircleActivity.this, "搜索失败，请稍后再试！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("circle", mCircles.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}
}
