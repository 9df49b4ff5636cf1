/*
 * Records microphone audio as 16-bit stereo PCM at 44.1 kHz into a chain of segment files, then
 * merges them in order into one WAV file through PcmToWav. The constructor prepares the
 * directories, buffer and AudioRecord, then sets READY. startRecord starts capture, adds a segment
 * name to filesName and hands writeDataToFile to the thread pool. That loop writes buffer reads
 * until pauseRecord, stopRecord, release or reset moves the shared volatile status away from
 * START. A later startRecord opens the next segment, and saveAudioFile or asyncSaveAudioFile merge
 * the listed segments.
 */
package com.jalvetec.business.creative.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalvetec.laihuabase.cache.CacheMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordTool {
    /**
     * With stereo 16-bit samples at 44100 Hz the PCM grows by 44100 × 2 channels × 2 bytes =
     * 176400 bytes per second.
     */
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;
    public static final int AUDIO_SAMPLE_RATE = 44100;  //44.1KHz,普遍使用的频率
    private String uuid;


    private ExecutorService mExecutorService;
    private AudioRecord mAudioRecord;
    private int bufferSizeInBytes = 0;
    private String mFileName;
    private volatile Status status = Status.STATUS_NO_READY;
    /**
     * Segment names in recording order; the merge, getLastPCMFilePath and deleteLastPCMFile all
     * rely on this order.
     */
    private List<String> filesName = new ArrayList<>();


    public RecordTool(String uuid) {
        this.uuid = uuid;
        String dirPath = CacheMgr.INSTANCE.getRecordFileDir();
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdir();
        }
        mFileName = CacheMgr.INSTANCE.getRecordFileName(uuid);

        // The same size is used for the read buffer in writeDataToFile, so each read fetches at
        // most this many bytes.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING);
        try {
            mAudioRecord = new AudioRecord(AUDIO_INPUT, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL,
                    AUDIO_ENCODING, bufferSizeInBytes);
        } catch (IllegalArgumentException e) {
            // On failure mAudioRecord stays null, and startRecord later returns early at its null
            // check even though status is READY.
            e.printStackTrace();
        }
        status = Status.STATUS_READY;
        mExecutorService = Executors.newCachedThreadPool();
    }

    public void startRecord() {
        // Rejecting START keeps a second writer task from running on the same recorder at the same
        // time.
        if(status == Status.STATUS_NO_READY || status == Status.STATUS_START) {
            return;
        }
        // Both a new recorder and one stopped by pauseRecord or stopRecord are in the STOPPED
        // state, so resuming after a pause passes this check.
        if (mAudioRecord == null || mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
            return;
        mAudioRecord.startRecording();
        String newFileName = mFileName;
        // When earlier segments exist, the current list size is appended so each segment gets its
        // own name. The first segment is mFileName, the next is mFileName + "1", then mFileName +
        // "2".
        if (!filesName.isEmpty()) {
            newFileName = mFileName + String.valueOf(filesName.size());
        }
        filesName.add(newFileName);//每次重新开始录意味着新文件的产生

        // Status is set before the task is submitted because the writer loop checks it on entry; a
        // later update could let the loop exit at once and write an empty segment.
        status = Status.STATUS_START;
        final String finalFileName = newFileName;
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                writeDataToFile(finalFileName);
            }
        });
    }

    public void setState(Status status) {
        this.status = status;
    }

    public Status getState() {
        return this.status;
    }

    /**
     * Runs on a pool thread. It removes any earlier file of the same name, so segments recorded
     * after reset or deleteLastPCMFile overwrite older files. If the stream cannot be opened, fos
     * stays null and reads go on but are discarded.
     */
    private void writeDataToFile(String fileName) {
        byte[] audioData = new byte[bufferSizeInBytes];
        FileOutputStream fos = null;

        try {
            File file = new File(this.getPcmFileAbsolutePath(fileName));
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);//建立一个可存取字节的文件
        } catch(IllegalStateException e) {
            throw new IllegalStateException(e.getMessage());
        } catch (FileNotFoundException e) {
        }
        // The local copy keeps the loop's reference even if release sets the field to null
        // meanwhile.
        AudioRecord audioRecord = mAudioRecord;
        // Status is volatile, so a change made on the caller thread ends this loop on its next
        // check.
        while (status == Status.STATUS_START) {
            int readsize = audioRecord.read(audioData, 0, bufferSizeInBytes);
            // Reads that return no data or an error code are skipped.
            if (readsize > 0 && fos != null) {
                try {
                    fos.write(audioData, 0, readsize);
                } catch (IOException e) {
                }
            }
        }
        if (fos != null){
            try {
                fos.close();//关闭写入流
            } catch (IOException e) {
            }
        }
    }

    /**
     * This has an effect only while started. It stops the hardware capture so that the next
     * startRecord passes its STOPPED check and begins a new segment.
     */
    public void pauseRecord() {
        if (status == Status.STATUS_START) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();//停止录音
            }
            status = Status.STATUS_PAUSE;
        }

    }

    public void stopRecord() {
        // Stopping from PAUSE is allowed so that a paused take can be completed; afterwards
        // isComplete reports true while the recorder exists.
        if (status == Status.STATUS_START || status == Status.STATUS_PAUSE) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();//停止录音
            }
            status = Status.STATUS_STOP;
        }
    }

    /**
     * Only the segment list and state are reset; the AudioRecord is kept, so startRecord works
     * again and reuses the names from index 0.
     */
    public void reset(){
        status = Status.STATUS_READY;
        filesName.clear();
        mFileName = CacheMgr.INSTANCE.getRecordFileName(uuid);
    }

    /**
     * mFileName is set to null, and release sets NO_READY, so startRecord returns early
     * afterwards.
     */
    public void cancel(){
        filesName.clear();
        mFileName = null;
        release();
    }

    /**
     * After this, startRecord returns early, and isComplete and isAudioRecording report false.
     */
    public void release(){
        status = Status.STATUS_NO_READY;
        if(mAudioRecord != null){
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * Maps each segment name to its .pcm path, keeping the order, and merges them on the calling
     * thread. Nothing happens when no segment has been started.
     */
    public void saveAudioFile(){
        try {
            if (filesName != null && filesName.size() > 0) {
                List<String> fileNames = new ArrayList<>();
                for (String fileName : filesName) {
                    fileNames.add(getPcmFileAbsolutePath(fileName));
                }
                PcmToWav.mergePCMFilesToWAVFile(fileNames, getWavFileAbsolutePath());
            }
        }catch(IllegalStateException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The paths are built on the calling thread from the current list, so later changes to
     * filesName do not affect the merge that runs on the pool.
     */
    public void asyncSaveAudioFile() {
        try {
            if (filesName != null && filesName.size() > 0) {
                List<String> fileNames = new ArrayList<>();
                for (String fileName : filesName) {
                    fileNames.add(getPcmFileAbsolutePath(fileName));
                }
                mergePCMFilesToWAVFile(fileNames);
            }
        } catch (IllegalStateException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private void mergePCMFilesToWAVFile(final List<String> filePaths){
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String destinationPath = getWavFileAbsolutePath();
                PcmToWav.mergePCMFilesToWAVFile(filePaths, destinationPath);
            }
        });
    }

    /**
     * Each call deletes an existing WAV at this path, or creates its parent directories, before
     * returning it, so the merge always writes a fresh file.
     */
    public String getWavFileAbsolutePath(){
        String audioFilePath = CacheMgr.INSTANCE.getFileLocalFilePath(uuid, "wav", false);
        File file = new File(audioFilePath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        } else {
            file.delete();
        }
        return audioFilePath;
    }

    //拼凑pcm文件绝对路径
    public String getPcmFileAbsolutePath(String fileName){
        if (!fileName.endsWith(".pcm")){
            fileName = fileName + ".pcm";
        }
        String audioFilePath = CacheMgr.INSTANCE.getRecordTempFileDir();
        File file = new File(audioFilePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return audioFilePath + fileName;
    }

    public  boolean isRecording(){
        // Stays true while paused, unlike isAudioRecording, which asks the hardware.
        return status == Status.STATUS_START || status == Status.STATUS_PAUSE;
    }

    public  boolean isAudioRecording(){
        return  mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * Like reset, and then starts the first segment at once.
     */
    public void resetRecord() {
        filesName.clear();
        mFileName = CacheMgr.INSTANCE.getRecordFileName(uuid);
        status = Status.STATUS_READY;
        startRecord();
    }

    public boolean isComplete() {
        return mAudioRecord != null && status == Status.STATUS_STOP;
    }

    public boolean isPause(){
        return status == Status.STATUS_PAUSE;
    }

    public boolean isEmptyPCMFlies(){
        return filesName.isEmpty();
    }

    //最后一个pcm文件的绝对路径
    public String getLastPCMFilePath(){
       // An empty list makes get(-1) throw, so callers should check isEmptyPCMFlies first.
       return getPcmFileAbsolutePath(filesName.get(filesName.size() - 1));
    }

    /**
     * Removing the last name lets the next start reuse its index: with [a, a1, a2], deleting gives
     * [a, a1], and the next startRecord records a2 again.
     */
    public void deleteLastPCMFile(){
        File file = new File(getLastPCMFilePath());
        file.delete();
        filesName.remove(filesName.size() - 1);
    }

    /**
     * NO_READY marks a recorder that is not usable: before the constructor finishes and after
     * release.
     */
    public enum Status {
        STATUS_NO_READY, STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP
    }
}
