// Stand-in for the Android support library's Fragment (shrunk name i): a framework
// android.app.Fragment whose lifecycle callbacks are passed on to the shrunk methods the app
// overrides. Mapping: onAttach(Context)=a(Context), onCreate=a(Bundle),
// onCreateView=a(LayoutInflater,ViewGroup,Bundle), onViewCreated=a(View,Bundle),
// onActivityCreated=d(Bundle), onResume=e(), onPause=s(), onSaveInstanceState=e(Bundle),
// onDestroy=t(), onDetach=b(), onCreateOptionsMenu=a(Menu,MenuInflater),
// onOptionsItemSelected=a(MenuItem).
package android.support.v4.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class i extends android.app.Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        e();
    }

    @Override
    public void onPause() {
        super.onPause();
        s();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        e(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        t();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        b();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    // Lifecycle under the shrunk names; the defaults do nothing.
    public void a(Context context) {
    }

    public void a(Bundle savedInstanceState) {
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void a(View view, Bundle savedInstanceState) {
    }

    public void d(Bundle savedInstanceState) {
    }

    public void e() {
    }

    public void s() {
    }

    public void e(Bundle outState) {
    }

    public void t() {
    }

    public void b() {
    }

    public void a(Menu menu, MenuInflater inflater) {
    }

    public boolean a(MenuItem item) {
        return false;
    }

    // Accessors under the shrunk names.
    public FragmentActivity j() {
        return (FragmentActivity) getActivity();
    }

    public Context i() {
        return getContext();
    }

    public Bundle g() {
        return getArguments();
    }

    public void g(Bundle args) {
        setArguments(args);
    }

    public View q() {
        return getView();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public String a(int resId) {
        return getString(resId);
    }

    public boolean o() {
        return isAdded();
    }

    public void d(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }
}
