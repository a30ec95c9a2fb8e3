/*
 * A pager page whose view is inflated from alert_dialog and filled with one background color,
 * taken from the "color" argument when arguments exist.
 */
package com.cyrobex.tdlink.bm.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.bm.R;

	public class SimpleFragment extends Fragment {
		private int color;
		private View mRoot;

		public SimpleFragment() {
		}

		public SimpleFragment(int color) {
			this.color = color;
			// Kept in the arguments, so a page the framework recreates gets its color back.
			Bundle args = new Bundle();
			args.putInt("color", color);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mRoot = LayoutInflater.from(getActivity()).inflate(
					R.layout.alert_dialog, null);
			init(savedInstanceState);
			return mRoot;
		}

		private void init(Bundle savedInstanceState) {
			// Without arguments, color keeps the field value, which is 0 after the no-argument
			// constructor.
			if (getArguments() != null) {
				color = getArguments().getInt("color");
			}
			mRoot.setBackgroundColor(color);
		}
	}
