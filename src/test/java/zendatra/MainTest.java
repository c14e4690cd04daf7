/*
 * Builds small WAV files from generated PCM frames, runs Main on them and compares the printed
 * lines with expected video frame numbers. Helpers append frames to a shared buffer, wav writes it
 * out with a frame count taken from the format, and detect captures main(Path, PrintStream) output
 * as lines. One test starts a separate JVM to read the exit status.
 */
package zendatra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Main の無音検出を, テスト内で作った WAV ファイル (主に 48000 Hz, 16-bit signed little-endian, stereo) で確かめる.
 */
public class MainTest {
    /**
     * JUnit creates and deletes a folder per test, so files never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 検出対象の音声フレームを溜めるバッファ */
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    /**
     * 各チャンネルが音あり (値 1000) か無音 (値 0) のフレームを追加する.
     * @param frames 追加するフレーム数.
     * @param left 左チャンネルに音があるか.
     * @param right 右チャンネルに音があるか.
     */
    private void frames(int frames, boolean left, boolean right) {
        for (int f = 0; f < frames; f++) {
            // Samples are interleaved left then right, 2 bytes each, so a frame takes 4 bytes.
            for (boolean sound : new boolean[] { left, right }) {
                // 1000 as 16-bit little-endian is 0xE8 0x03.
                pcm.write(sound ? 0xE8 : 0);
                pcm.write(sound ? 0x03 : 0);
            }
        }
    }

    /**
     * 溜めたフレームを WAV ファイルに書き出す.
     * @return 書き出したファイルのパス.
     */
    private Path wav() throws IOException {
        return wav(new AudioFormat(48000f, 16, 2, true, false));
    }

    /**
     * 溜めたバイト列を指定の形式の WAV ファイルに書き出す.
     * @param format 音声形式.
     * @return 書き出したファイルのパス.
     */
    private Path wav(AudioFormat format) throws IOException {
        byte[] bytes = pcm.toByteArray();
        File file = folder.newFile();
        // The length is in frames, not bytes: 4 bytes per frame for 16-bit stereo, 1 for 8-bit
        // mono.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format,
                bytes.length / format.getFrameSize()),
                AudioFileFormat.Type.WAVE, file);
        return file.toPath();
    }

    /**
     * 長い無音, 短い無音, 終端まで続く無音を持つ WAV ファイルを作る. 検出されるのは 10, 14 だけ.
     */
    private Path sample() throws IOException {
        // At 48000 Hz and 30000/1001 video frames per second, one video frame spans 1601.6
        // samples; 16016 gives exactly 10 and 24016 gives 14.99, matching the expected 10 and 14.
        // The 1000-frame gap is shorter than one video frame.
        frames(16016, true, true);
        frames(8000, false, false);
        frames(10000, true, true);
        frames(1000, false, false);
        frames(5000, true, true);
        frames(20000, false, false);
        return wav();
    }

    /** main(Path, PrintStream) の出力を行ごとに返す. */
    private static List<String> detect(Path file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Main().main(file, new PrintStream(out, true));
        return lines(out);
    }

    /** 出力を行ごとに分ける. */
    private static List<String> lines(ByteArrayOutputStream out) {
        // lines() splits on both \n and \r\n, so the platform line separator does not matter.
        return out.toString().lines().collect(Collectors.toList());
    }

    @Test
    public void detectWritesOnlySilencesLongerThanOneVideoFrame() throws IOException {
        assertEquals(List.of("10", "14"), detect(sample()));
        // Near silence: -3 as 16-bit signed little-endian (0xFD 0xFF), and 128 as 8-bit unsigned.
        pcm.reset();
        frames(16016, true, true);
        // 8000 * 4 bytes make 8000 stereo frames of -3, which must count as silence just like
        // zeros.
        for (int b = 0; b < 8000 * 4; b++) {
            pcm.write(b % 2 == 0 ? 0xFD : 0xFF);
        }
        // One sounding frame ends the silence before the end of the file, so it is reported.
        frames(1, true, true);
        assertEquals(List.of("10", "14"), detect(wav()));
        pcm.reset();
        for (int b = 0; b < 48000; b++) {
            // In 8-bit unsigned audio 128 is the zero level, so silence runs from frame 0 to 24000
            // / 1601.6 = 14.99.
            pcm.write(b < 24000 ? 128 : 255);
        }
        assertEquals(List.of("0", "14"), detect(wav(new AudioFormat(48000f, 8, 1, false, false))));
    }

    @Test
    public void mainPrintsToStandardOutput() throws IOException {
        Path input = sample();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] { input.toString() });
        } finally {
            // Restoring in finally keeps later tests from writing into this buffer.
            System.setOut(stdout);
        }
        assertEquals(List.of("10", "14"), lines(out));
    }

    @Test
    public void mainReplacesExistingOutputFile() throws IOException {
        Path input = sample();
        Path output = folder.newFile().toPath();
        // Content longer than the result shows that the file is truncated, not just overwritten
        // from the start.
        Files.writeString(output, "old\nlonger\ncontent\n");
        Main.main(new String[] { input.toString(), output.toString() });
        assertEquals(List.of("10", "14"), Files.readAllLines(output));
    }

    @Test
    public void mainExitsWithStatus1OnMissingInput() throws Exception {
        String missing = new File(folder.getRoot(), "missing.wav").getPath();
        // Only a child JVM can show the exit status. It reuses this JVM's java binary and
        // classpath, and merged stderr captures the message from either stream.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "zendatra.Main", missing)
                .redirectErrorStream(true).start();
        // Reading before waitFor keeps the child from blocking on a full pipe.
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertEquals(missing + " not found.", printed.strip());
    }

    // Rules the detection rests on.

    @Test
    public void silenceAcrossReadChunkIsOneSilence() throws IOException {
        frames(100000, true, true);
        frames(60000, false, false);
        frames(50000, true, true);
        // The silence spans 100000 / 1601.6 = 62.4 to 99.9 and must come out as one pair.
        assertEquals(List.of("62", "99"), detect(wav()));
    }

    @Test
    public void silenceOnOneChannelIsNotSilence() throws IOException {
        frames(10000, true, true);
        frames(20000, false, true);
        frames(10000, true, true);
        frames(20000, true, false);
        frames(10000, true, true);
        // Each one-sided silence lasts 20000 frames, far beyond one video frame, so only the
        // channel rule keeps them out.
        assertEquals(List.of(), detect(wav()));
    }

    @Test
    public void nonAudioFileWritesNothing() throws IOException {
        Path text = folder.newFile().toPath();
        Files.writeString(text, "not audio");
        // Main must return without throwing and print nothing.
        assertEquals(List.of(), detect(text));
    }
}
