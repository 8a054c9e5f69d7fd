/*
 * Action bar tab listener that shows one fixed fragment while its tab is selected. It adds the
 * fragment on first selection and afterwards toggles it between detached and attached.
 */
package nl.jalsatia.weather.fragment;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class FragmentTabListener<T extends Fragment> implements
		ActionBar.TabListener {
	private Fragment mFragment;
	private final String mTag;
	private final int mFragmentContainerId;

	public FragmentTabListener(String aTag, FragmentBase aFragment) {
		mTag = aTag;
		mFragment = aFragment;
		// Without a container id, the fragment goes into the activity's content view.
		mFragmentContainerId = android.R.id.content;
	}

	public FragmentTabListener(int aFragmentContainerId, FragmentActivity aActivity, String aTag, FragmentBase aFragment) {
		mTag = aTag;
		mFragment = aFragment;
		mFragmentContainerId = aFragmentContainerId;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// A fragment that was never detached is added. Once onTabUnselected has detached it, it is
		// reattached rather than added again.
		if (mFragment.isDetached() == false){
			ft.add(mFragmentContainerId, mFragment, mTag);
		} else {
			ft.attach(mFragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment != null)
			ft.detach(mFragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
}
