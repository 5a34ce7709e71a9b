/*
 * Lazily created in-memory singleton holding intro image bytes; nothing here is persisted, so the
 * data lasts only as long as the process. The constructor gives the first image and the name empty
 * arrays while the second image stays null, and setters keep the caller's array reference rather
 * than a copy.
 */
package com.elvinex.attendance.ucheckplusstud.Model;

public class IntroInformation {

    private static IntroInformation mInstance;

    private byte[] introImage;
    private byte[] introImage2;
    private byte[] introImageName;	//(인트로)이미지 이름



    private IntroInformation(){
        setIntroImage(new byte[0]);
        setIntroImageName(new byte[0]);
    }


    public static IntroInformation getInstance(){
        if(mInstance == null){
            mInstance = new IntroInformation();
        }
        return mInstance;
    }

    public byte[] getIntroImage() {
        return introImage;
    }
    public void setIntroImage(byte[] introImage) {
        this.introImage = introImage;
    }
    public byte[] getIntroImage2() {
        return introImage2;
    }
    public void setIntroImage2(byte[] introImage2) {
        this.introImage2 = introImage2;
    }
    public byte[] getIntroImageName() {
        return introImageName;
    }
    public void setIntroImageName(byte[] introImageName) {
        this.introImageName = introImageName;
    }

}
