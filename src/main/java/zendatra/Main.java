/*
 * Scans a PCM WAV file for runs of silence and prints each run's start and end as video frame
 * numbers, one per line. The static entry point checks that the first argument is a regular file,
 * then writes either to a truncated file named by the second argument or to standard output. The
 * instance method reads the audio in large blocks and decodes each channel's sample in every audio
 * frame. A frame is silent only if every channel's absolute sample is at most 5, and a run's start
 * is held until a non-silent frame closes it.
 */
package zendatra;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 引数で指定されたWAVファイルから, 無音部分の開始点と終了点を検出するプログラム
 */
public class Main {
    public static void main(String[] args) {
        FileSystem fs = FileSystems.getDefault();
        // args[0] is read before any length check, so running with no arguments throws
        // ArrayIndexOutOfBoundsException.
        Path path = fs.getPath(args[0]);
        // 指定されたパスが存在しない場合は, プログラム終了
        if (!Files.isRegularFile(path)) {
            System.out.println(String.format("%s not found.", args[0]));
            System.exit(1);
        }

        // 出力ファイルの指定が在った場合は, 出力用 PrintStream を使用する.
        if (args.length > 1) {
            Path output_file = fs.getPath(args[1]);
            // TRUNCATE_EXISTING discards earlier contents of the output file, and the PrintStream
            // is closed when the try block ends.
            try (PrintStream fos = new PrintStream(Files.newOutputStream(output_file, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))) {
                new Main().main(path, fos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            new Main().main(path, System.out);
        }
    }

    /**
     * .wav ファイルの音声情報から, スピーカーから音声が出力されていないフレームを検出する.
     * @param file .wav ファイルのパスを渡す.
     * @param out 結果の出力先となる PrintStream.
     */
    public void main(Path file, PrintStream out) {
        try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(file.toFile())){
            // 無音区間の開始位置
            long lastplay = -1;
            AudioFormat audioformat = audioInputStream.getFormat();
            // オーディオチャンネル数の取得
            int channels = audioformat.getChannels();
            // サンプルサイズ変換
            int sampleSizeInByte = audioformat.getSampleSizeInBits() / 8;
            // サンプル値を long の上位ビットへ寄せるシフト量
            int shift = 64 - 8 * sampleSizeInByte;

            // サンプリングから取得する情報は, サンプルサイズ * チャンネル数
            int sampleSizeByframe = sampleSizeInByte * channels;

            // １回当たり, 51,200 frame 分を読み込む
            byte[] buf = new byte[sampleSizeByframe * 32 * 1600];
            // 映像1フレーム当たりの音声フレーム数
            double frame_factor = 0.03336666666666667 * audioformat.getSampleRate();
            // i counts audio frames across all blocks and is advanced once per frame at the end of
            // the inner loop, not in this header.
            for (long i = 0; i < audioInputStream.getFrameLength();) {
                int read = 0;
                // A single read may return fewer bytes than asked for, so this loop keeps reading
                // until the buffer is full or the stream ends.
                while (read < buf.length) {
                    int r = audioInputStream.read(buf, read, buf.length - read);
                    if (r == -1) {
                        break;
                    }
                    read += r;
                }
                // The stream ended before its stated frame length, so nothing more can be read.
                if (read == 0) {
                    break;
                }
                for (int a = 0; a < read; a += sampleSizeByframe) {
                    boolean silent = true;

                    // 全チャンネルのサンプル値を確認する
                    for (int ch = 0; ch < channels; ch++) {
                        // 1チャンネルあたりのサンプルサイズ分の配列を取得
                        byte[] tmp = Arrays.copyOfRange(buf,
                                a + ch * sampleSizeInByte,
                                a + ch * sampleSizeInByte + sampleSizeInByte);

                        // Bytes are combined in the format's byte order; signed samples are
                        // sign-extended and unsigned ones centred, so silence is near 0.
                        long sample = 0;
                        for (int k = 0; k < tmp.length; k++) {
                            sample *= 256;
                            // Example: little-endian 16-bit bytes FE FF are taken as FF then FE,
                            // giving 65534.
                            sample += tmp[audioformat.isBigEndian() ? k : tmp.length - 1 - k] & 0xFF;
                        }
                        if (AudioFormat.Encoding.PCM_SIGNED.equals(audioformat.getEncoding())) {
                            // With 16-bit samples shift is 48, so 65534 moves to the top bits and
                            // the arithmetic right shift restores it as -2, which counts as
                            // silent.
                            sample = sample << shift >> shift;
                        } else if (AudioFormat.Encoding.PCM_UNSIGNED.equals(audioformat.getEncoding())) {
                            // Unsigned samples sit around half their range; for 8 bits shift is
                            // 56, so 128 is subtracted and byte 0x80 becomes 0.
                            sample -= 1L << (63 - shift);
                        }
                        // サンプル値が閾値を超えた場合
                        if (Math.abs(sample) > 5) {
                            // 無音ではない
                            silent = false;
                        }
                    }
                    if (silent) {
                        if (lastplay == -1) {
                            // Dividing the audio frame index by frame_factor gives a video frame;
                            // at 48000 Hz frame_factor is about 1601.6, so audio frame 3203 gives
                            // video frame 1.
                            lastplay = (long) (i / frame_factor);
                        }
                    } else {
                        if (lastplay != -1) {
                            // 無音部分が2フレーム以上続く場合に出力
                            long end = (long) (i / frame_factor);
                            // Runs shorter than two video frames are dropped; a start of 10 and an
                            // end of 11 differ by 1 and print nothing.
                            if (end - lastplay > 1) {
                                out.println(lastplay);
                                out.println(end);
                            }
                        }
                        // Reset on every non-silent frame, so the next silent frame starts a new
                        // run.
                        lastplay = -1;
                    }
                    i++;
                }
            }
        } catch (IOException | UnsupportedAudioFileException e) {
            // Read or format errors print a stack trace and stop the scan, and anything already
            // printed stays in the output.
            e.printStackTrace();
        }
    }
}
