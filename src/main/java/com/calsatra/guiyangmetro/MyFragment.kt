/*
 * Shows the user's profile tab. It has a three-column grid of menu entries, a nickname and avatar
 * loaded from the server, and a bottom dialog for replacing the avatar from the gallery or the
 * camera. Taps on the login text and the avatar reach onClick, which opens the login screen or,
 * when a token is stored, builds the dialog. The dialog's buttons call the permission helpers,
 * which either ask for permissions (continued in onRequestPermissionsResult) or launch the picker
 * or camera directly. The chosen image comes back through onActivityResult to uploadPhoto, which
 * compresses and uploads it, stores the returned value as the avatar and reloads the profile
 * through getUserInfo.
 */
package com.calsatra.guiyangmetro

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.calsatra.guiyangmetro.bean.InfoBean
import com.calsatra.guiyangmetro.bean.UserInfoBean
import com.calsatra.guiyangmetro.commen.GlideBanner
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.http.toSubscribe
import com.calsatra.guiyangmetro.utils.SPUtils
import com.calsatra.guiyangmetro.utils.getPath
import com.calsatra.guiyangmetro.utils.openPic
import com.calsatra.guiyangmetro.utils.sign
import com.calsatra.guiyangmetro.utils.takePicture

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.util.TreeMap

import net.bither.util.NativeUtil

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import rx.Observer

class MyFragment : Fragment(), View.OnClickListener {

    /**
     * Menu model shared with MyAdapter. Its order fixes the positions MyAdapter reacts to:
     * position 0 opens feedback and position 3 opens settings.
     */
    var data = ArrayList<InfoBean>();
    /**
     * One fixed file on external storage that every camera capture writes into, so each new photo
     * replaces the previous one.
     */
    private val fileUri = File(Environment.getExternalStorageDirectory().path + "/photo.jpg");
    /**
     * Set just before every takePicture call and read back in onActivityResult for the camera
     * result. A fragment recreated while the camera is open reads the camera's file directly.
     */
    var imageUri: Uri = Uri.fromFile(fileUri);
    /**
     * The request codes differ so that onActivityResult and onRequestPermissionsResult can tell
     * which flow a callback belongs to.
     */
    private val CODE_GALLERY_REQUEST: Int = 0xa0
    private val CODE_CAMERA_REQUEST: Int = 0xa1
    private val CODE_RESULT_REQUEST: Int = 0xa2
    private val CAMERA_PERMISSIONS_REQUEST_CODE: Int = 3
    private val STORAGE_PERMISSIONS_REQUEST_CODE: Int = 4
    /**
     * Assigned only in setDialog. The dismiss calls in onClick rely on this, which holds because
     * the buttons that trigger them exist only inside a dialog that setDialog built.
     */
    lateinit var mCameraDialog: Dialog


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater!!.inflate(R.layout.fragment_my, container, false);
        val rvData = view.findViewById<RecyclerView>(R.id.rv_my_info);
        view.findViewById<TextView>(R.id.tv_go_login).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.img_user_logo).setOnClickListener(this)
        // Cleared before refilling so that a recreated view does not append a second copy of the
        // five entries.
        data.clear()
        data.add(InfoBean(R.mipmap.ic_face_back, "用户反馈"))
        data.add(InfoBean(R.mipmap.ic_post_piao, "投票"))
        data.add(InfoBean(R.mipmap.ic_diaocha, "问卷调查"))
        data.add(InfoBean(R.mipmap.ic_setting, "设置"))
        data.add(InfoBean(R.mipmap.ic_want, "更多"))
        // Three columns with five entries give a row of three cells and a row of two.
        rvData.layoutManager = GridLayoutManager(activity, 3)
        rvData.adapter = MyAdapter(activity!!, data)
        // The profile is fetched here only when a token is stored, while onStart calls getUserInfo
        // again without this check.
        if (SPUtils.getInstance().getString("token").isNotEmpty()) {
            getUserInfo()
        }
        return view;
    }

    override fun onStart() {
        super.onStart()
        getUserInfo()
    }

    /**
     * Requests the profile. For a non-null response it writes the nickname into tv_login_type,
     * hides the login link and loads the avatar into the circular image. Errors are ignored, so
     * the header keeps whatever it showed before.
     */
    fun getUserInfo() {
        RetrofitManager.toSubscribe(RetrofitManager.builder().service.getUserInfo("USER_TOKEN_PLACEHOLDER"), object : Observer<BaseHttps<UserInfoBean>> {
            override fun onError(e: Throwable?) {
            }

            override fun onNext(t: BaseHttps<UserInfoBean>?) {
                Log.e("hxl", Gson().toJson(t))
                if (t != null) {
                    view!!.findViewById<TextView>(R.id.tv_login_type).text = t.data!!.nickname
                    view!!.findViewById<TextView>(R.id.tv_go_login).visibility = View.GONE
                    GlideBanner.showImage(activity, t.data!!.avatar, view!!.findViewById<CircleImageView>(R.id.img_user_logo))
                }
            }

            override fun onCompleted() {
            }

        })
    }

    /**
     * Handles the header views and also the three dialog buttons, because setDialog registers this
     * fragment as their listener.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_go_login -> {
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            }
            R.id.img_user_logo -> {
                // Changing the avatar requires a stored token; otherwise a short toast asks the
                // user to log in first.
                if (SPUtils.getInstance().getString("token").isNotEmpty()) {
                    setDialog()
                } else {
                    val toast = Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT);
                    toast.show()
                }

            }
            R.id.btn_choose_img -> {
                // The dialog closes right after the flow starts, since the permission prompt or
                // picker takes over the screen.
                autoObtainStoragePermission();
                mCameraDialog.dismiss();
            }
            R.id.btn_open_camera -> {
                autoObtainCameraPermission();
                mCameraDialog.dismiss();
            }
            R.id.btn_cancel -> {
                mCameraDialog.dismiss();
            }

            else -> {
            }
        }
    }


    /**
     * From API 23, READ_EXTERNAL_STORAGE is checked at runtime. If it is missing, it is requested
     * with the storage code and the gallery opens later from onRequestPermissionsResult. Before
     * API 23 the install-time grant is enough, so the picker opens at once.
     */
    private fun autoObtainStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                openPic(this, CODE_GALLERY_REQUEST);
            }
        } else {
            openPic(this, CODE_GALLERY_REQUEST);
        }
    }

    /**
     * The camera flow needs both CAMERA and READ_EXTERNAL_STORAGE, and if either is missing both
     * are requested together under the camera code. When everything is granted and storage is
     * mounted, imageUri is rebuilt and the camera starts. With no mounted storage this path does
     * nothing, while the permission-result path shows a toast.
     */
    private fun autoObtainCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed, we can request the permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
                }
                requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), CAMERA_PERMISSIONS_REQUEST_CODE)
            } else {
                // Permission has already been granted
                if (hasSdcard()) {//设备有sd卡
                    imageUri = Uri.fromFile(fileUri)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(activity!!, "com.calsatra.guiyangmetro.fileprovider", fileUri)
                    }
                    takePicture(this, imageUri, CODE_CAMERA_REQUEST)
                }
            }
        } else {
            if (hasSdcard()) {//设备有sd卡
                imageUri = Uri.fromFile(fileUri)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(activity!!, "com.calsatra.guiyangmetro.fileprovider", fileUri)
                }
                takePicture(this, imageUri, CODE_CAMERA_REQUEST)
            }
        }
    }

    /**
     * Builds a new bottom-anchored dialog on every call, with the fragment as the listener for its
     * three buttons.
     */
    private fun setDialog() {
        mCameraDialog = Dialog(activity!!, R.style.BottomDialog)
        val root = LayoutInflater.from(activity).inflate(R.layout.bottom_dialog, null)
        //初始化视图
        root.findViewById<Button>(R.id.btn_choose_img).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_open_camera).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        mCameraDialog.setContentView(root)
        val dialogWindow = mCameraDialog.window
        dialogWindow.setGravity(Gravity.BOTTOM)
        dialogWindow.setWindowAnimations(R.style.DialogAnimation) //添加动画
        val lp = dialogWindow.attributes
        lp.x = 0 // 新位置X坐标
        lp.y = 20 // 新位置Y坐标
        // The dialog is the screen width minus 60 pixels, so a 1080 px screen gives 1020 px.
        lp.width = (resources.displayMetrics.widthPixels - 60) // 宽度
        // measure(0, 0) passes UNSPECIFIED specs, so measuredHeight is the layout's natural
        // height, which then becomes the window height.
        root.measure(0, 0)
        lp.height = root.measuredHeight
        lp.alpha = 0.9f // 透明度
        dialogWindow.attributes = lp
        mCameraDialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_PERMISSIONS_REQUEST_CODE ->
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    if (hasSdcard()) {//设备有sd卡
                        imageUri = Uri.fromFile(fileUri)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Here the authority is built from the package name, which yields the
                            // same authority as the literal only while the package name is
                            // com.calsatra.guiyangmetro.
                            imageUri = FileProvider.getUriForFile(activity!!, activity!!.getPackageName() + ".fileprovider", fileUri)
                        }
                        takePicture(this, imageUri, CODE_CAMERA_REQUEST)
                    } else {
                        val toast = Toast.makeText(activity, "设备没有sd卡", Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } else {
                    val toast = Toast.makeText(activity, "请允许打开相机", Toast.LENGTH_SHORT);
                    toast.show();
                }
            STORAGE_PERMISSIONS_REQUEST_CODE ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPic(this, CODE_GALLERY_REQUEST)
                } else {
                    val toast = Toast.makeText(activity, "请允许操作sd卡", Toast.LENGTH_SHORT);
                    toast.show();
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled camera or picker does nothing.
        if (resultCode == Activity.RESULT_OK) { // 判断请求是否成功
            when (requestCode) {
                // The camera returns no image data; the photo is read back from the file behind
                // imageUri that was set before takePicture.
                CODE_CAMERA_REQUEST -> { // 拍照的请求码则上传图片
                    Log.e("jxl", "相机返回的地址" + imageUri.getPath());
                    uploadPhoto(imageUri)
                }
                CODE_GALLERY_REQUEST -> {
                    // The picked content URI is converted to a path by getPath, and that path is
                    // parsed back into a Uri for uploadPhoto.
                    val imageUri1 = Uri.parse(getPath(activity!!, data!!.data))
                    Log.e("jxl", "相册获取的地址" + imageUri1.path)
                    uploadPhoto(imageUri1)
                }
            }
        }

    }

    /**
     * @description 判断sdcard是否可用
     */

    fun hasSdcard(): Boolean {
        // True only for MEDIA_MOUNTED, so a read-only or removed card returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)

    }

    /**
     * Decodes the image through the content resolver and compresses it into photo.jpg in the app's
     * external cache, overwriting any earlier copy. It then sends the file as the multipart part
     * "image". An IOException from decoding is printed and nothing is uploaded.
     */
    fun uploadPhoto(uri: Uri) {
        Log.e("===compressImage===", "====开始====uri==${uri.path}")
        try {
            val mFile = File(activity!!.externalCacheDir, "photo.jpg")
            val mBitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, uri)
            // A compression failure stops the upload, so no earlier photo is sent in its place.
            try {
                NativeUtil.compressBitmap(mBitmap, mFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), mFile)

            val body = MultipartBody.Part.createFormData("image", mFile.name, requestFile)
            toSubscribe(RetrofitManager.builder().service.upload(body), object : Observer<BaseHttps<String>> {
                override fun onError(e: Throwable?) {
                    activity?.let { Toast.makeText(it, "网络异常", Toast.LENGTH_SHORT).show() }
                }

                override fun onNext(t: BaseHttps<String>?) {
                    val gson = Gson()
                    // Only code 200 continues. The returned data becomes the avatar value of a
                    // profile update, so the avatar is changed only after the upload succeeds.
                    if (t!!.code == 200) {
                        // TreeMap keeps its keys sorted, so the map given to sign and to
                        // updateUserInfo has a fixed key order.
                        var treeMap = TreeMap<String, String>()
                        treeMap["avatar"] = t.data?.toString()!!
                         toSubscribe(RetrofitManager.builder().service.updateUserInfo(treeMap,sign(treeMap)), object : Observer<BaseHttps<Any>> {
                            override fun onError(e: Throwable?) {
                            }

                            override fun onNext(t: BaseHttps<Any>?) {
                                Log.e("hx;", gson.toJson(t))
                                // After a successful update the profile is fetched again, so the
                                // header shows the new avatar.
                                if (t!!.code==200){
                                    getUserInfo()
                                }
                            }

                            override fun onCompleted() {
                            }

                        })
                    }
                    // The upload response is logged whatever its code was.
                    Log.e("hxl", gson.toJson(t))
                }

                override fun onCompleted() {
                }

            })
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    /**
     * Grid adapter over the fragment's menu list. It reads the screen width once so that each cell
     * can be sized to a third of it.
     */
    class MyAdapter(val context: Context, val data: ArrayList<InfoBean>) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        var width = context.resources.displayMetrics.widthPixels
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.rg_img_tv_item, null))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
            // Each cell is square at one third of the screen width; 1080 px gives 360 by 360.
            holder!!.itemView.layoutParams = ViewGroup.LayoutParams(width / 3, width / 3)
            holder.icon.setImageResource(data[position].icon)
            holder.name.text = data[position].title
            // Position 2, the last cell of the first row, hides its divider. The else branch
            // restores visibility because holders are recycled between positions.
            if (position == 2 || position == 5) {
                holder.line.visibility = View.GONE
            }else{
                holder.line.visibility = View.VISIBLE
            }
            // A new listener is set on each bind and captures the bound position, which the when
            // block below uses.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Without a stored token, any cell opens the login screen.
                    if (SPUtils.getInstance().getString("token").isNotEmpty()) {

                        // Only positions 0 and 3 open a screen; the other entries do nothing once
                        // the user is logged in.
                        when (position) {
                            0 -> {
                                val intent = Intent(context,FeedbackActivity::class.java);
                                context.startActivity(intent);
                            }
                            3 -> {
                                val intent = Intent(context,SettingsActivity::class.java);
                                context.startActivity(intent);
                            }
                        }
                    } else {
                        val intent = Intent(context, LoginActivity::class.java)
                        context.startActivity(intent)
                    }
                }
            })
        }

        /**
         * Looks up the icon, title and divider once per holder, so binding does not search the
         * view tree again.
         */
        class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
            val icon: ImageView = item.findViewById(R.id.icon)
            val name: TextView = item.findViewById(R.id.tv_title)
            val line:View = item.findViewById(R.id.v_line);
        }
    }
}
